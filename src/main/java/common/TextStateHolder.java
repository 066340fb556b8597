package common;

/** A view that holds its text in a reusable buffer and takes new text through setText. */
public interface TextStateHolder {
	void setText(CharSequence text);
}
