package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Circular doubly linked list built around a sentinel head. An empty list is the head linked to
 * itself, so linking and unlinking never meet a null neighbour.
 */
final class EntryList {
	@NonNull
	final BitmapWrapper head;
	int size;

	public EntryList(@NonNull BitmapWrapper iterating) {
		head = iterating;
		head.next = head;
		head.prev = head;
	}

	public final BitmapWrapper getFirst() {
		return head.next;
	}

	public final void addLast(BitmapWrapper newEntry) {
		newEntry.prev = head.prev;
		newEntry.next = head;
		head.prev.next = newEntry;
		head.prev = newEntry;
		size++;
	}

	public final void addFirst(BitmapWrapper newEntry) {
		newEntry.prev = head;
		newEntry.next = head.next;
		head.next.prev = newEntry;
		head.next = newEntry;
		size++;
	}

	public final void remove(BitmapWrapper entry) {
		// Only the linked entries that are not the sentinel may be removed. Because links are
		// nulled below, a second remove of the same entry throws.
		if(entry == null || entry == head || entry.next == null || entry.prev == null) {
			throw new IllegalStateException();
		}
		if(size <= 0) {
			throw new IllegalStateException();
		}
		size--;
		BitmapWrapper prev = (BitmapWrapper)UiUtils.nonNull(entry.prev);
		prev.next = (BitmapWrapper)UiUtils.nonNull(entry.next);
		prev.next.prev = prev;
		entry.next = null;
		entry.prev = null;
	}

	public final void clear() {
		size = 0;
		BitmapWrapper cur = head.next;
		while(cur != head) {
			BitmapWrapper next = ((BitmapWrapper)UiUtils.nonNull(cur)).next;
			cur.next = null;
			cur.prev = null;
			cur = next;
		}
		head.next = head;
		head.prev = head;
	}
}
