package common;

/** Marks a behavior: an object attached to a view (under a tag id) that adds to what the view does. */
public interface BehaviorCallbacks {
}
