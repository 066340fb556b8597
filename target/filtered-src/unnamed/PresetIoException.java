package unnamed;

import java.io.IOException;

/**
 * IOException subtype, so preset I/O failures can be caught apart from other I/O errors.
 */
public final class PresetIoException extends IOException {
	private static final long serialVersionUID = 1L;

	public PresetIoException( String message ) {
		super(message);
	}
}
