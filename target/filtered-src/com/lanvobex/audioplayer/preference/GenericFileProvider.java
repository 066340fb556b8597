package com.lanvobex.audioplayer.preference;

import android.support.v4.content.FileProvider;

/** Generic file provider. */
public class GenericFileProvider extends FileProvider {
}
