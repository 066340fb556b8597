package com.lanvobex.audioplayer;

/**
 * Marks an activity that takes the app's theme when it is created (BaseDialogActivity).
 */
public interface Themable {
}
