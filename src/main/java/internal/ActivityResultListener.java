package internal;

/**
 * Set on a pseudo dialog's builder for the activity results of its dialog.
 */
public interface ActivityResultListener {
}
