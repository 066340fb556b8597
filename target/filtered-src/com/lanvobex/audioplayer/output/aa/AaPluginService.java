package com.lanvobex.audioplayer.output.aa;

import common.AbstractPluginService;
import common.AthdSession;
import common.PipelineNode;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.processing.Pipeline2;

public class AaPluginService extends AbstractPluginService {
	public AthdSession visualizer;
	
	
	
	public AaPluginService( Context context, NativePluginInfo info ) {
		super( context, info );
	}
	
	
	@Override public final void onPipelineNode( int pos, PipelineNode pn ) {
		if( pn instanceof Pipeline2 && ((Pipeline2)pn).getOutputConfig().pluginId == pluginId ) {
			AthdSession vis = visualizer;
			if( vis == null ) {
				vis = visualizer = new AthdSession( context );
			}
			vis.update( pos, false );
		}
	}
	
	@Override public final int getLargeIconRes() {
		return R.drawable.aaudio_32dp;
	}
	
	@Override public final int getSmallIconRes() {
		return R.drawable.aaudio_24dp;
	}
}
