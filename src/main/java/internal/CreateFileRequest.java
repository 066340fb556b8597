package internal;

/** A request to the last started activity to let the user pick where to create a file, sent with cmd_app_create_file_dialog. */
public final class CreateFileRequest {
	public final String fileName;
	public final String mimeType;

	public CreateFileRequest(String fileName, String mimeType) {
		this.fileName = fileName;
		this.mimeType = mimeType;
	}
}
