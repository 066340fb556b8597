package common;

import unnamed.ObjectList;

/** An {@link ObjectList} used as a stack of views, entries or references, under the name its callers use. */
public final class WeakRefStack extends ObjectList {
	public WeakRefStack() {
		super();
	}

	/** Creates an ordered stack of itemType, with a capacity of 16. */
	public WeakRefStack(final Class itemType) {
		super(true, 16, itemType);
	}

	public WeakRefStack(final boolean ordered, final int capacity, final Class itemType) {
		super(ordered, capacity, itemType);
	}

	public void push(final Object item) {
		add(item);
	}
}
