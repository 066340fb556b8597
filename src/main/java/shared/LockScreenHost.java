package shared;

/**
 * An activity that can show over the lock screen through a LockScreenHelper.
 */
public interface LockScreenHost {
	LockScreenHelper getLockScreenHelper();
}
