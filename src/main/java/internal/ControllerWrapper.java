package internal;

/**
 * Wraps a media controller; impl is the support library's implementation object.
 */
public final class ControllerWrapper {
	public Object impl;
}
