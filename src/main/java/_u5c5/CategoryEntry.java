package _u5c5;

import java.util.concurrent.atomic.AtomicReference;

/** One root category: its type (as RestLibrary.getCategory numbers them), its bit in AppPrefKeys.categoryMask and its node */
public final class CategoryEntry {
	public final int type;
	public final int flags;
	public final AtomicReference<CategoryNode> ref;

	public CategoryEntry(int type, CategoryNode node) {
		this.type = type;
		this.flags = 1 << type;
		this.ref = new AtomicReference<>(node);
	}
}
