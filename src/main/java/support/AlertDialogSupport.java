package support;

/**
 * What an activity hands to the pseudo alert dialogs it opens.
 */
public interface AlertDialogSupport {
}
