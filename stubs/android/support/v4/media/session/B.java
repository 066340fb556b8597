/*
 * Stand-in for the support library's media controller implementation as the code names it (an obfuscated build of
 * android.support.v4.media.session): it holds the framework MediaController that the activities join to.
 */
package android.support.v4.media.session;

import android.media.session.MediaController;

public class B {
	public MediaController В;
}
