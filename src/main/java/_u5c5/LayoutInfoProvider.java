package _u5c5;

/** The scene layout that works out the layout of the screen's artwork area for the views in it. */
public interface LayoutInfoProvider extends SceneLayoutHost {
	LayoutInfo getLayoutInfo();
}
