package com.lanvobex.audioplayer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.DhdSettings;
import com.lanvobex.audioplayer.widget.CustomListView;
import com.lanvobex.audioplayer.widget.listwrappers.util.ListItemFormatter;

public class DhdEffectActivity extends DialogApiHolderActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "DhdEffectActivity"; 
	private CustomListView listView;
	private int selectedIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		final ViewGroup content = (ViewGroup)findViewById(R.id.content);
		getLayoutInflater().inflate(R.layout.dialog_list, content);
		listView = (CustomListView)findViewById(R.id.list);
		
		final String dhdEffect = DhdSettings.getDhdEffect();
		// Falls back to the first item when no effect is stored or the stored value is not in
		// dhd_effect_values.
		selectedIndex = 0;
		if( dhdEffect != null ) {
			// search what item to set as checked
			final String[] values = getResources().getStringArray(R.array.dhd_effect_values);
			for( int i = 0; i < values.length; i++ ) {
				if( TextUtils.equals(values[i], dhdEffect) ) {
					selectedIndex = i;
					break;
				}
			}
		}
		// dhd_effect_labels and dhd_effect_values must match index for index. The position in the
		// list is used directly as the index into the values array.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.list_item_simple_line, R.id.line1, getResources().getStringArray(R.array.dhd_effect_labels)) { // labels are displayed, values are matched by index
			
			@Override
			public final View getView(int pos, View view, ViewGroup parent) {
				// Only the row at selectedIndex is highlighted. Reused views get their highlight
				// reset on every bind.
				final boolean highlight = pos == selectedIndex;
				
				view = super.getView(pos, view, parent);
				
				ListItemFormatter.setHighlighted(view, highlight);
				
				return view;
			};
		};
		
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		
		((TextView)findViewById(R.id.title)).setText(R.string.DHD_FX);
		
		Button close = (Button)findViewById(R.id.button1);
		close.setVisibility(View.VISIBLE);
		close.setText(R.string.close);
		close.setOnClickListener(this);
		
		findViewById(R.id.button3).setVisibility(View.GONE);
		// The result is set at creation, so closing the dialog by any route reports RESULT_OK.
		setResult(RESULT_OK);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		String[] values = getResources().getStringArray(R.array.dhd_effect_values);
		// Positions outside the values array are ignored, leaving the selection and stored setting
		// unchanged.
		if( pos >=0 && pos < values.length ) {
			selectedIndex = pos;
			DhdSettings.setDhdEffect(this, values[pos]);
			// Redraws the visible rows so the highlight moves to the new selection.
			listView.invalidateViews();
		}
	}
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.button1:
			finish();
			break;
		}
	}
	
}
