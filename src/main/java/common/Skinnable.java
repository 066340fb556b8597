package common;

/** A view styled from the skin's attributes. */
public interface Skinnable {
}
