package com.lanvobex.audioplayer.dialogs;

import com.lanvobex.audioplayer.BaseDialogActivity;

/**
 * Declares no members; all behavior comes from BaseDialogActivity.
 */
public class EqPresetsActivity extends BaseDialogActivity {
}
