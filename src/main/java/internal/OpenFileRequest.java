package internal;

/** A request to the last started activity to let the user pick a file to open, sent with cmd_app_open_file_dialog. */
public final class OpenFileRequest {
	public final String mimeType;

	public OpenFileRequest(String mimeType) {
		this.mimeType = mimeType;
	}
}
