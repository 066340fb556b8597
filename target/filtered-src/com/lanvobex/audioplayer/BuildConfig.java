package com.lanvobex.audioplayer;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
