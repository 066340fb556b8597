/*
 * Shows a caller-supplied list of preset labels, highlights the current one, and applies a tapped
 * preset at once through PresetSelector. The labels and the current index arrive as intent extras,
 * and without labels the dialog closes immediately. OK only closes, and the result becomes
 * RESULT_OK once setup completes.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.effects.PresetSelector;
import com.lanvobex.audioplayer.widget.CustomListView;
import com.lanvobex.audioplayer.widget.RowHighlighter;

public class DolbyFxConfigActivity extends BaseDialogApiHolderActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private CustomListView listView;
    private int selectedIndex;
    private String[] labels;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        try {
            applyFeatureLayout(2130903056);
            ViewGroup contentView = (ViewGroup)findViewById(R.id.content);
            getLayoutInflater().inflate(2130903075, contentView);

            listView = (CustomListView)findViewById(R.id.list);

            Intent intent = getIntent();
            labels = intent.getStringArrayExtra("labels");
            // The default of -1 matches no row, so nothing is highlighted when the extra is
            // absent; an index past the last label highlights nothing either.
            selectedIndex = intent.getIntExtra("current_preset", -1);
            if(labels == null || labels.length == 0) {
                Log.e("DolbyFxConfigActivity", "no labels");
                // The return skips the rest of setup, so setResult is never reached and the
                // activity keeps its default result.
                finish();
                return;
            }
            ListAdapter adapter = new ArrayAdapter<String>(this, 2130903105, R.id.line1, labels) {
                @Override
                public final View getView(int position, View convertView, ViewGroup parent) {
                    // Reads selectedIndex at bind time, so after a tap invalidateViews moves the
                    // highlight without a new adapter.
                    boolean isSelected = position == selectedIndex;
                    View view = super.getView(position, convertView, parent);
                    RowHighlighter.setHighlighted(view, isSelected);
                    return view;
                }
            };

            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            ((TextView)findViewById(R.id.title)).setText(2131231319);

            Button button = (Button)findViewById(R.id.ok);
            button.setVisibility(View.VISIBLE);
            button.setText(2131230973);
            button.setOnClickListener(this);

            // hide the 'Cancel' button
            findViewById(R.id.cancel).setVisibility(View.GONE);

            setResult(Activity.RESULT_OK);
        }
        catch(RuntimeException e) {
            handleError(e, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onCreate finishes when labels is empty, so here it holds at least one entry; the bound
        // check drops positions outside it.
        if(position >= 0 && position < labels.length) {
            selectedIndex = position;

            // Passes the tapped row's index, boxed as an Integer, not the label text.
            PresetSelector.select(Integer.valueOf(position));
            listView.invalidateViews();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.ok:
                // Applies nothing; each tap has already done so.
                finish();
                break;
        }
    }
}
