package common;

/** A view whose enabled state can change with an animation. */
public interface ExtendedEnabledView {
	void setEnabledAnimated(boolean enabled, boolean animated);
}
