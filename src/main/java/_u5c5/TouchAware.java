package _u5c5;

/** Marks a view that may hand its touches to an interceptor before its children see them. */
public interface TouchAware {
}
