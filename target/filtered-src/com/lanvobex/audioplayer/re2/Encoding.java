package com.lanvobex.audioplayer.re2;

/**
 * Declaration order fixes the ordinals: UTF8 is 0, Latin1 is 1.
 */
public enum Encoding {
	UTF8,
	Latin1
}
