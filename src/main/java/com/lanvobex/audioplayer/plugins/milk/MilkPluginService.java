/*
 * Drives a native renderer plugin through the pipeline connection. sendConfig pushes a latency
 * setting. onStart and onStop share a reference count so that message 2 turns rendering on for the
 * first user and off after the last. handleMessage stores the session token that the plugin
 * reports in message 1. applyRendererFlags is separate and static, copying preferences into
 * MilkRenderer's global switches.
 */
package com.lanvobex.audioplayer.plugins.milk;

import android.content.Context;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.plugins.NativePluginInfo;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.milk.MilkRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.EngineClient;
import unnamed.PipelineConnection;
import unnamed.PluginMessages;
import unnamed.PluginService;

public class MilkPluginService extends PluginService {
	/**
	 * Number of onStart calls not yet matched by onStop; it is changed outside the lock, so onStop
	 * checks it again inside.
	 */
	private AtomicInteger refCount = new AtomicInteger(0);

	/** Last state sent with message 2; accessed under synchronized(this) */
	private boolean rendering;

	/** Value received with message 1 */
	public long sessionToken;

	@Override
	public final void onAttach(Context context, NativePluginInfo pluginInfo) {
		super.onAttach(context, pluginInfo);
	}

	@Override
	public final void onDetach() {
	}

	@Override
	public final void sendConfig(PipelineConnection renderer) {
		sendParams(renderer);
	}

	public final void sendParams(PipelineConnection renderer) {
		// Message 3 carries an 8-byte payload holding the extra latency int, and is followed by an
		// empty message 4.
		ByteBuffer bb = PluginMessages.allocate(pluginId, 3, 0, 8);
		bb.putInt(TypedPrefs.vis_extra_latency);

		renderer.send(bb);
		renderer.send(PluginMessages.allocate(pluginId, 4, 0, 0));
	}

	@Override
	public final boolean handleMessage(byte[] array, PipelineConnection renderer) {
		boolean handled = false;
		ByteBuffer bb = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
		// Messages shorter than the header are logged and reported as not handled.
		if (bb.capacity() < PluginMessages.headerSize) {
			Log.e("MilkPluginService", "bad msg size=" + bb.capacity(), new Exception());
		} else {
			int msgId = bb.getInt(PluginMessages.msgIdOffset);
			switch (msgId) {
				case 1:
					// The token is taken only when both the buffer length and the header's size
					// field give exactly 8 bytes; otherwise message 1 still counts as handled but
					// is ignored.
					if (bb.capacity() == PluginMessages.headerSize + 8 && bb.getInt(PluginMessages.sizeOffset) == 8) {
						sessionToken = bb.getLong(PluginMessages.valueOffset);
						if (renderer instanceof EngineClient.Session) {
							((EngineClient.Session)renderer).onSessionStarted();
						}

					}
					handled = true;
					break;
				default:
					Log.e("MilkPluginService", "bad msgID=" + msgId, new Exception());
			}
		}
		return handled;
	}

	public final void onStop(PipelineConnection renderer) {
		// Only the last user switches rendering off
		if (refCount.decrementAndGet() <= 0) {
			synchronized (this) {

				// Checked again under the lock, because an onStart that ran after the decrement
				// has raised the count again and must keep rendering on.
				if (rendering && refCount.get() <= 0) {
					renderer.sendMessage(pluginId, 2, 0, 0, 0, 0, 0);
					rendering = false;
				}
			}
		}
	}

	public final void onStart(PipelineConnection renderer) {
		refCount.incrementAndGet();
		synchronized (this) {
			if (!rendering) {
				renderer.sendMessage(pluginId, 2, 0, 1, 0, 0, 0);
				rendering = true;
			}
		}
	}

	public static void applyRendererFlags() {
		// GLES3 is requested only when the device supports it and the preference is on.
		MilkRenderer.setGles3(Application.gles3Supported && TypedPrefs.vis_gles3);
		
		MilkRenderer.setFlag(1 << 0, TypedPrefs.vis_strict);
		MilkRenderer.setFlag(2, TypedPrefs.vis_hd);
		MilkRenderer.setFlag(1 << 6, TypedPrefs.vis_30_fps);

		MilkRenderer.setFlag(1 << 2, TypedPrefs.vis_crop_aspect);
	}
}
