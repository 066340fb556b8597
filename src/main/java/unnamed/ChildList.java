package unnamed;

/** An {@link ObjectList} of a scene's children params, under the name its callers use. */
public final class ChildList extends ObjectList {
	public ChildList() {
		super();
	}

	public ChildList(final boolean ordered, final int capacity, final Class itemType) {
		super(ordered, capacity, itemType);
	}
}
