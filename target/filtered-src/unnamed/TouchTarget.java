package unnamed;

/**
 * An animation host that can refuse touches; starting a touch and moving it are checked
 * separately.
 */
public interface TouchTarget extends AnimationSupport.AnimationHost {
    public boolean isTouchAllowed();
    public boolean isTouchMoveAllowed();
}
