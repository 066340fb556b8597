/*
 * Output plugin service that reports itself as both the fallback and the default output. On
 * pipeline events aimed at its own output id, it lazily creates one visualizer session and passes
 * each event's position to it. It also supplies its icons.
 */
package com.lanvobex.audioplayer.output.at;

import common.AbstractPluginService;
import common.AthdSession;
import common.PipelineNode;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.processing.Pipeline2;

public class AtPluginService extends AbstractPluginService {
	public AthdSession visualizer;
	
	
	
	public AtPluginService( Context context, NativePluginInfo info ) {
		super( context, info );
	}
	
	@Override public final void onPipelineEvent( int pos, PipelineNode pn ) {
		// Only Pipeline2 nodes whose output id equals this service's id are handled.
		if( pn instanceof Pipeline2 && ((Pipeline2)pn).getOutputId() == id ) {
			AthdSession vis = visualizer;
			if( vis == null ) {
				// Created on the first matching event, then reused.
				vis = visualizer = new AthdSession( context );
			}
			vis.setState( pos, false );
		}
	}
	
	
	@Override public final boolean isFallbackOutput() {
		return true;
	}
	
	@Override public final boolean isDefaultOutput() {
		return true;
	}
	
	@Override public final int getLargeIconRes() {
		return R.drawable.android_32dp;
	}
	
	@Override public final int getSmallIconRes() {
		return R.drawable.android_24dp;
	}
}
