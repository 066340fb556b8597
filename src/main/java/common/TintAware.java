package common;

/** A view that tints its drawable with its text colors. */
public interface TintAware {
}
