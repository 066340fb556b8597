package _u5c5;

/** A view that can tell FastLayout it has nothing to show, so a layout flag can hide it. */
public interface ContentAware {
	boolean isContentEmpty();
}
