package _u5c5;

/** The root categories in their order */
public final class CategoryIndex {
	public final CategoryEntry[] entries;

	public CategoryIndex(CategoryEntry[] entries) {
		this.entries = entries;
	}
}
