package internal;

/**
 * One media session of the player; controller is the ControllerWrapper of its controller.
 */
public final class MediaSessionHandle {
	public Object controller;
}
