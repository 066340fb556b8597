package internal;

/**
 * A list transition that a swipe drives. Its callbacks take the widget/list PowerList, whose copy stays out
 * of the build (the built list is com.lanvobex.widget.PowerList), so none is declared here.
 */
public interface TransitionSwipeHandler {
}
