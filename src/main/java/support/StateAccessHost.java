package support;

/**
 * Marks the object that answers the state of the app (the application): the typed state getters of its state bus.
 */
public interface StateAccessHost {
}
