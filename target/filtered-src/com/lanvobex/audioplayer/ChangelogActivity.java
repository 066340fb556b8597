package com.lanvobex.audioplayer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ChangelogActivity extends BaseDialogActivity implements View.OnClickListener {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		
		ViewGroup content = (ViewGroup)findViewById(R.id.content);
		getLayoutInflater().inflate(R.layout.dialog_content_changelog, content);
		
		((TextView)findViewById(R.id.title)).setText(R.string.changelog);
		
		TextView messageView = (TextView)findViewById(R.id.changelog);
		messageView.setText(R.string.changelog_content);
		
		Button restart = (Button)findViewById(R.id.button1);
		restart.setVisibility(View.VISIBLE);
		restart.setText(R.string.OK);
		restart.setOnClickListener(this);
		
		Button later = (Button)findViewById(R.id.button3);
		later.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Finishes explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		// The only visible button, labelled OK, closes the changelog. button3 is hidden in
		// onCreate.
		case R.id.button1:{
			finish();
			break;
		}
			
		}
	}
}
