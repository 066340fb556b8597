package unnamed;

import android.content.Context;
import android.content.Intent;

import com.uservoice.uservoicesdk.activity.PortalActivity;

public final class PortalLauncher {
	public static int portalFlags;

	/**
	 * Starts PortalActivity with no extras and no flags.
	 */
	public static void openPortal(final Context context) {
		Intent intent = new Intent(context, PortalActivity.class);
		context.startActivity(intent);
	}
}
