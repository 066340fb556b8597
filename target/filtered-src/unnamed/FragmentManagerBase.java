package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * A subset of fragment manager operations.
 */
public abstract class FragmentManagerBase {
	/**
	 * Check this before committing, because the support library rejects commits made after state
	 * is saved.
	 */
	public abstract boolean isStateSaved();

	public abstract boolean executePendingTransactions();

	public abstract Fragment findFragmentByTag(String tag);

	public abstract FragmentTransaction beginTransaction();

	public abstract void popBackStack(int index);

	public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
}
