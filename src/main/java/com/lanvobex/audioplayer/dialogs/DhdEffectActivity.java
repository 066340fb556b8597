/*
 * Lists the Dhd effect choices, highlights the one stored in EffectPrefs, and saves a new choice
 * as soon as a row is tapped. Two parallel string arrays are matched by index: one supplies the
 * shown labels, the other the stored values. OK only closes, because the choice is already saved,
 * and onCreate sets the result to RESULT_OK.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.data.EffectPrefs;
import com.lanvobex.audioplayer.widget.CustomListView;
import com.lanvobex.audioplayer.widget.RowHighlighter;

public class DhdEffectActivity extends BaseDialogApiHolderActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private CustomListView listView;
    private int selectedIndex;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        try {
            applyFeatureLayout(2130903056);
            ViewGroup contentView = (ViewGroup)findViewById(R.id.content);
            getLayoutInflater().inflate(2130903075, contentView);

            listView = (CustomListView)findViewById(R.id.list);

            String currentPlatform = EffectPrefs.getDhdEffect();
            // Row 0 is the fallback when no value is stored or the stored one is not in the value
            // array.
            selectedIndex = 0;
            if(currentPlatform != null) {
                String[] platforms = getResources().getStringArray(2131361797);
                int i = 0, len = platforms.length;
                for(; i < len; i++) {
                    if(TextUtils.equals(platforms[i], currentPlatform)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            // Rows show the label array, not the value array, so both must keep the same order for
            // index lookups to line up.
            ListAdapter adapter = new ArrayAdapter<String>(this, 2130903105, R.id.line1, getResources().getStringArray(2131361796)) {
                @Override
                public final View getView(int position, View convertView, ViewGroup parent) {
                    // Reads selectedIndex at bind time, so invalidateViews after a tap is enough
                    // to move the highlight.
                    boolean isSelected = position == selectedIndex;
                    View view = super.getView(position, convertView, parent);
                    RowHighlighter.setHighlighted(view, isSelected);
                    return view;
                }
            };

            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            ((TextView)findViewById(R.id.title)).setText(2131231469);

            Button button = (Button)findViewById(R.id.ok);
            button.setVisibility(View.VISIBLE);
            button.setText(2131230973);
            button.setOnClickListener(this);

            // hide the 'Cancel' button
            findViewById(R.id.cancel).setVisibility(View.GONE);

            // Set up front because each tap already saved its choice, so closing by any route
            // reports RESULT_OK.
            setResult(Activity.RESULT_OK);
        }
        catch(RuntimeException e) {
            handleError(e, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] sizes = getResources().getStringArray(2131361797);
        // Ignores rows with no matching value: with 5 labels and 4 values, a tap on row 4 does
        // nothing.
        if(position >= 0 && position < sizes.length) {
            selectedIndex = position;
            EffectPrefs.setDhdEffect(this, sizes[position], true);
            // Rebinds the visible rows so the highlight follows selectedIndex.
            listView.invalidateViews();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.ok:
                // Closes only; the choice was saved on tap.
                finish();
                break;
        }
    }
}
