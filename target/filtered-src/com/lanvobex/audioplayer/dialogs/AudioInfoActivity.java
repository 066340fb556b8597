package com.lanvobex.audioplayer.dialogs;

import android.os.Bundle;
import android.view.View;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;

/**
 * Sets only the title; clicks do nothing.
 */
public class AudioInfoActivity extends BaseDialogActivity implements View.OnClickListener{
	
	@Override public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if( isFinishing() ) return;
		
		setTitle(R.string.audio_info);
	}
	
	@Override public void onClick(View v){
	}
}
