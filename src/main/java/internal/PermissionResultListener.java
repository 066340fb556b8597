package internal;

/**
 * Set on a pseudo dialog's builder for the permission results of its dialog.
 */
public interface PermissionResultListener {
}
