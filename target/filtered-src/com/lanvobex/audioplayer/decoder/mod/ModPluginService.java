package com.lanvobex.audioplayer.decoder.mod;

import common.AbstractPluginService;
import common.AppPrefKeys;
import common.PipelineNode;
import common.PluginCommands;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceCore;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

public class ModPluginService extends AbstractPluginService implements PluginCommands{
	
	public ModPluginService(Context context, NativePluginInfo info){
		super(context, info);
	}
	
	/**
	 * Adds this decoder's node with a 32768 block size and the shared buffer length, buffer count
	 * and postfade preference keys.
	 */
	@Override public final void addNodes(PipelineNode pipeline){
		((PlayerServiceCore)pipeline).addNode(id, 1, 32768, 
				AppPrefKeys.bufferMsKey.id, AppPrefKeys.bufferNumKey.id, AppPrefKeys.postfadeBlocksKey.id, 0);
	}
	
	@Override public final int getIconRes(){
		return R.drawable.openmpt_24dp;
	}
	
	@Override public final boolean isSupported(){
		return true;
	}
	
	/**
	 * Command 16 re-adds the node with a smaller 4096 block size. All other commands are ignored.
	 */
	@Override public final void onPlayerCommand(int cmd, PipelineNode pipeline){
		switch( cmd ){
			case 16: pipeline.addNode(id, 1, 4096, 
					AppPrefKeys.bufferMsKey.id, AppPrefKeys.bufferNumKey.id, AppPrefKeys.postfadeBlocksKey.id, 0);
		}
	}
}
