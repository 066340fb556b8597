/*
 * Fling animation host that reports whether touches and touch moves are allowed.
 */
package unnamed;

public interface TouchTarget extends FlingController.AnimationHost {
    public boolean isTouchAllowed();
    public boolean isTouchMoveAllowed();
}
