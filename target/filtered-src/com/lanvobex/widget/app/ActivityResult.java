package com.lanvobex.widget.app;

import android.app.Activity;
import android.content.Intent;

/**
 * All fields are final and assigned once in the constructor.
 */
public class ActivityResult {
    public final Activity activity;
    public final int request;
    public final int result;
    /**
     * Stored as passed without checks, so it can be null.
     */
    public final Intent data;

    /**
     * Container for activity results: request, result and intent
     */
    public ActivityResult(final Activity activity, final int request,
                          final int result, final Intent data) {
        this.activity = activity;
        this.request = request;
        this.result = result;
        this.data = data;
    }
}
