// Stand-in for the support-portal SDK (UserVoice, shrunk into package unnamed; not served by a registry, and its
// server is not reachable from this build): only the members the code calls.
package com.uservoice.uservoicesdk.activity;

import android.app.Activity;

/** The portal's screen: with no portal server it shows nothing of its own. */
public class PortalActivity extends Activity {
}
