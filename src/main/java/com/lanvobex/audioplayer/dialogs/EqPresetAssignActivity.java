/*
 * Runs a dialog that assigns an equalizer preset to a single library item and offers OK, cancel
 * and unassign buttons. onCreate reads a UriAndIds target from the intent's "obj" extra, or builds
 * a placeholder when "__debug" is set. Only a target with exactly one id keeps the dialog open:
 * its item URI goes into mTarget and each button gets a PresetClickListener with index 0, 1 or 2.
 * Any other target cancels and collapses the dialog. The static helpers find the playing library
 * track and write output and file or folder binding keys into ContentValues.
 */
package com.lanvobex.audioplayer.dialogs;

import unnamed.RestLibrary;
import common.StringUtils;
import common.ActivityUtils;
import internal.PresetClickListener;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.FastTextView;

import unnamed.StateBus;
import unnamed.Track;

public class EqPresetAssignActivity extends BaseDialogActivity {
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }

    /**
     * Set only when the target has exactly one id, and then holds the item URI, that id, empty
     * values and the target's extra params; otherwise it stays null.
     */
    public UriAndIds mTarget;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class has already started finishing, the views are not set up.
        if(isFinishing()) return;

        Intent intent = getIntent();
        BaseBundle intentExtras = intent.getExtras();
        Object obj;
        if(intentExtras != null){
            obj = intentExtras.get("obj");
            // The extra may be the parcelable itself or a Bundle that wraps it under the same
            // "obj" key, so one level is unwrapped.
            if(obj instanceof Bundle) obj = ((Bundle)obj).getParcelable("obj");
        } else {
            obj = null;
        }

        UriAndIds target;
        Bundle extras;
        ContentValues values;
        if(obj instanceof UriAndIds) {
            target = (UriAndIds)obj;
            extras = target.extraParams;
            values = target.values;
        } else if(intent.getBooleanExtra("__debug", false)){
            values = new ContentValues();
            extras = new Bundle();
            extras.putString("dialog_edit_label", "Debug Label");
            RestLibrary lib = (RestLibrary)getApplicationContext().getSystemService("RestLibrary");
            // The application context must provide the "RestLibrary" service here, and a null
            // lookup is treated as impossible.
            if(lib == null) throw new AssertionError();
            target = new UriAndIds(lib.eqPresets.getContentUri(), new long[]{-1L}, values, extras);
        } else {
            extras = null;
            target = null;
            values = null;
        }

        if(target != null){
            long[] ids = target.ids;
            // Exactly one item is expected
            if(extras != null && values != null && ids.length == 1){
                // The id is appended as a new path segment, so a base URI ending in "presets" with
                // id 5 becomes ".../presets/5".
                Uri uri = target.uri.buildUpon().appendEncodedPath(Long.toString(ids[0])).build();
                // The target's own values are only checked for null here; the stored target starts
                // with a fresh, empty ContentValues.
                mTarget = new UriAndIds(uri, ids, new ContentValues(), target.extraParams);

                {
                    FastButton button = (FastButton)findViewById(R.id.button1);
                    button.setTextResource(R.string.OK);
                    button.setOnClickListener(new PresetClickListener(this, 0));

                    button = (FastButton)findViewById(R.id.button2);
                    button.setTextResource(R.string.cancel);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new PresetClickListener(this, 1));

                    button = (FastButton)findViewById(R.id.button3);
                    button.setTextResource(R.string.unassign);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new PresetClickListener(this, 2));
                }

                FastTextView label = (FastTextView)findViewById(R.id.label);
                String editLabel = extras.getString("dialog_edit_label");
                // The label stays at its layout visibility when there is no edit label or it is
                // empty.
                if(TUtils.isNotEmpty(editLabel)){
                    label.setText(ActivityUtils.formatHtml(this,
                            getString(R.string.apply_preset_s_to_outputs_colon, StringUtils.concat("<u><b>", editLabel, "</b></u>")), 0,
                            null, null));
                    label.setVisibility(View.VISIBLE);
                }

                setTitle(R.string.assign_preset);
                return;
            }
        }

        // Reached when there is no target, its extras or values are null, or it holds other than
        // one id.
        setResult(RESULT_CANCELED);
        collapseDialog();
    }

    /**
     * The playing track, when the player's state holds it as a library Track: the file (and folder) that a preset
     * can be bound to.
     */
    public static Track createAssignInfo(Context context) {
        Object track = StateBus.StateBusLookup.requireBus(context, R.id.bus_player).getStateValue(R.id.state_player_track);
        // Returns null if the player state holds no Track or a track outside the library.
        return track instanceof Track && ((Track)track).isInLibrary() ? (Track)track : null;
    }

    /**
     * Puts the output bindings into values, and the keys that EqPresets binds files by: the track's file for
     * forFileOnly (else, with unbindFile, the file is unbound), the files of its folder for forFolderOnly.
     */
    public static void applyBindings(ContentValues values, boolean bindToSpeaker, boolean bindToWired, boolean bindToBt,
            boolean bindToUsb, boolean bindToOther, boolean forFileOnly, boolean forFolderOnly, Track track, boolean unbindFile) {
        values.put("bind_to_speaker", bindToSpeaker ? 1 : 0);
        values.put("bind_to_wired", bindToWired ? 1 : 0);
        values.put("bind_to_bt", bindToBt ? 1 : 0);
        values.put("bind_to_usb", bindToUsb ? 1 : 0);
        values.put("bind_to_other", bindToOther ? 1 : 0);
        // With a null track, only the five output flags are written.
        if(track != null) {
            if(forFileOnly) {
                values.put("__bind_to_track_id", track.fileId);
            } else if(unbindFile) {
                values.put("__unbind_to_track_id", track.fileId);
            }
            if(forFolderOnly) {
                // The file URI keeps its scheme and authority, but its whole path is replaced and
                // its query is dropped, so folderId 12 gives a path of "folders/12/files".
                values.put("__bind_to_cat_uri", track.fileUri.buildUpon().path("folders/" + track.folderId + "/files").clearQuery().build().toString());
            }
        }
    }
}
