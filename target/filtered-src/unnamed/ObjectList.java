package unnamed;

import java.io.Serializable;
import java.lang.reflect.Array;

import org.eclipse.jdt.annotation.NonNull;

/** A resizable, ordered or unordered array of objects. If unordered, this class avoids a memory copy when removing elements (the last
 * element is moved to the removed element's position). */
public class ObjectList implements Serializable{
	public @NonNull Object[] items;
	public int size;
	public boolean ordered;

	/** Creates an ordered array with a capacity of 16. */
	public ObjectList(){
		this( true, 16 );
	}

	/** Creates an ordered array with a capacity of 4.
	 * @see #ObjectList(boolean, int, Class) */
	public ObjectList(final byte dummy){
		this( true, 4 );
	}

	/** Creates a new array.
	 * @param capacity Any elements added beyond this will cause the backing array to be grown. */
	public ObjectList(final boolean ordered, final int capacity){
		this.ordered = ordered;
		items = new Object[ capacity];
	}

	/** Creates a new array.
	 * @param capacity Any elements added beyond this will cause the backing array to be grown.
	 * @param itemType Must not be a primitive type. */
	@SuppressWarnings( "unchecked")
	public ObjectList(final boolean ordered, final int capacity, final Class itemType){
		this.ordered = ordered;
		// The component type set here is kept by resize, so items stays an array of itemType.
		items = (Object[])Array.newInstance( itemType, capacity );
	}

	/** Adds the specified item to the end of the array. */
	public final void add(final Object item){
		var items = this.items;
		// Grows by 1.75, to at least 8: capacity 4 becomes 8, then 14, then 24; capacity 0 becomes
		// 8.
		if( size == items.length ) items = resize( Math.max( 8, (int)(size * 1.75f) ) );
		items[size++] = item;
	}

	/** Removes the first instance of value, compared by identity (==).
	 * @see #removeAll(ObjectList) */
	public boolean removeValue(final Object value){
		final var items = this.items;
		for( int i = 0, n = size; i < n; i++ )
			if( items[i] == value ){
				removeAt( i );
				return true;
			}

		return false;
	}

	/** Removes and returns the item at the specified index. */
	public final Object removeAt(final int index){
		// A negative index is not checked here and fails on the array access below.
		if( index >= size )
			throw new IndexOutOfBoundsException( "index can't be >= size: " + index + " >= " + size );

		final var items = this.items;

		final Object value = items[index];
		size--;
		// Unordered removal moves the last item into the hole, so the order of the remaining items
		// changes.
		if( ordered ) System.arraycopy( items, index + 1, items, index, size - index );
		else items[index] = items[size];
		// Clears the vacated slot so the array keeps no stale reference.
		items[size] = null;
		return value;
	}

	/** Removes from this array the first identical instance of each element in array2.
	 * @see #removeValue(Object) */
	public boolean removeAll(final ObjectList array2){
		int size = this.size;
		final int startSize = size;
		final var items = this.items;
		for( int i = 0, n = array2.size; i < n; i++ ){
			final Object item = array2.items[i];
			// The local size is decremented along with each removeAt to keep the scan bound
			// accurate. Matching is by identity, with at most one removal per item of array2.
			for( int ii = 0; ii < size; ii++ )
				if( item == items[ii] ){
					removeAt( ii );
					size--;
					break;
				}
		}
		return size != startSize;
	}

	/** Removes all items from this array. */
	public void clear(){
		final var items = this.items;
		for( int i = 0, n = size; i < n; i++ ) items[i] = null;
		size = 0;
	}

	/** Replaces the backing array with one of the given length, keeping as many items as fit.
	 * @return {@link #items} */
	@SuppressWarnings( "unchecked")
	public final Object[] resize(final int newSize){
		final var items = this.items;
		final Object[] newItems = (Object[])Array.newInstance( items.getClass().getComponentType(),
			newSize );
		System.arraycopy( items, 0, newItems, 0, Math.min( size, newItems.length ) );
		this.items = newItems;
		return newItems;
	}

	@Override
	public int hashCode(){
		// An unordered list hashes by identity and, in equals, matches only itself.
		if( !ordered ) return super.hashCode();
		final var items = this.items;
		int h = 1;
		for( int i = 0, n = size; i < n; i++ ){
			// Same scheme as List.hashCode: [a, null] gives (31 + a.hashCode()) * 31.
			h *= 31;
			final Object item = items[i];
			if( item != null ) h += item.hashCode();
		}
		return h;
	}

	@Override
	public boolean equals(final Object o){
		if( o == this ) return true;
		if( !ordered ) return false;
		if( !(o instanceof ObjectList) ) return false;
		final ObjectList array = (ObjectList)o;
		// Ordered and unordered lists are never equal, even with the same items.
		if( !array.ordered ) return false;
		final int n = size;
		if( n != array.size ) return false;
		final var items1 = this.items;
		final var items2 = array.items;
		for( int i = 0; i < n; i++ ){
			final Object o1 = items1[i];
			final Object o2 = items2[i];
			if( !(o1 == null ? o2 == null : o1.equals( o2 )) ) return false;
		}
		return true;
	}

	@Override
	public String toString(){
		if( size == 0 ) return "[]";
		final var items = this.items;
		final StringBuilder buffer = new StringBuilder( 32 );
		buffer.append( '[' );
		buffer.append( items[0] );
		for( int i = 1; i < size; i++ ){
			buffer.append( ", " );
			buffer.append( items[i] );
		}
		buffer.append( ']' );
		return buffer.toString();
	}
}
