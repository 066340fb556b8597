package com.lanvobex.audioplayer.plugin;

import common.PipelineNode;

import android.content.Context;
import android.util.Log;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepImplementations;

import unnamed.BufferSink;

/**
 * Subclasses are built reflectively by NativePluginManager through a public (Context,
 * NativePluginInfo) constructor.
 */
@KeepImplementations
public abstract class InternalPluginService {

	/** Plugin id (as in native plugin info) */
	public final int id;

	public final Context context;

	/** Plugin info (as in native plugin info) */
	protected final NativePluginInfo info;

	public InternalPluginService(Context context, @NonNull NativePluginInfo info) {
		this.context = context;
		this.info = info;
		this.id = info.id;
	}

	/**
	 * By default the message is ignored.
	 */
	public void onMessage(int msg, @NonNull BufferSink output) { }

	/** Override in derived classes to handle custom raw messages
	 * @return true if msg was consumed */
	public boolean onRawMessage(byte[] msgRaw, @NonNull BufferSink output) {
		// for debugging
		Log.e("InternalPluginService", "unhandled msg=" + msgRaw + " me=" + this, new Exception());
		return false;
	}

	public void onStop() {
		// do nothing by default
	}

	/** A pipeline event (16 created, 17 ending, 18/19 reconfigured, 20 released) of node; nothing by default. */
	public void onPipelineEvent(int event, PipelineNode node) {
	}

	/** A data message native code routes to this plugin; false (unhandled) by default. */
	public boolean handleDataMsg(int msg, byte[] data, Object core) {
		return false;
	}

	/** An int message native code routes to this plugin; false (unhandled) by default. */
	public boolean handleMsg(int what, int p1, int p2, Object core) {
		return false;
	}

	/** Provides dynamic display name for a plugin */
	public static interface PluginNameProvider {
		/** @return display name specific to this plugin */
		public String getName(Context context);
	}

	/**
	 * A no-op service. NativePluginManager caches an instance of it to mark plugins whose service
	 * could not be created.
	 */
	public static class NullPluginService extends InternalPluginService {

		@Keep
		public NullPluginService(Context context, @NonNull NativePluginInfo info) {
			super(context, info);
		}
	}
}
