package common;

/** A view that holds its text in a reusable buffer. */
public interface TextStateHolder {
}
