package internal;

import android.net.Uri;

/**
 * A request to the last started activity to ask the user for access to a storage folder, sent as the payload of
 * cmd_app_storage_perm_dialog.
 */
public final class StorageAccessRequest {
	/** Asks for a grant that survives restarts. */
	public final boolean persistable;
	/** Shows the explanation dialog first when a text names a storage path. */
	public final boolean showRationale;
	public final Uri initialUri;
	public final String titleText;
	public final String positiveLabel;
	/** The file system path of the folder asked for, if known. */
	public final String path;
	public final String message;
	public final String extraMessage;
	/** Goes straight to the generic folder picker. */
	public final boolean forceDocumentTree;

	public StorageAccessRequest(boolean persistable, boolean showRationale, Uri initialUri, String titleText, String positiveLabel,
			String path, String message, String extraMessage, boolean forceDocumentTree) {
		this.persistable = persistable;
		this.showRationale = showRationale;
		this.initialUri = initialUri;
		this.titleText = titleText;
		this.positiveLabel = positiveLabel;
		this.path = path;
		this.message = message;
		this.extraMessage = extraMessage;
		this.forceDocumentTree = forceDocumentTree;
	}
}
