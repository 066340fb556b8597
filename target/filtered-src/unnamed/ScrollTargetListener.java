package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Registers and removes MotionCallback listeners; both methods take non-null listeners only.
 */
public interface ScrollTargetListener {
    public void addListener(@NonNull MotionCallback listener);
    public void removeListener(@NonNull MotionCallback listener);
}
