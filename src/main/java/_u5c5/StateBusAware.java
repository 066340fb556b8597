package _u5c5;

/** Marks a view that takes part in the state bus of the screen it is in. */
public interface StateBusAware {
}
