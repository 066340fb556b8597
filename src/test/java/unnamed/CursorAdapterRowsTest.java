package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.MatrixCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's cursor adapter over a cursor the test makes shows one row per cursor row (ids
 * from column 0, section titles from the az column), and the checked rows' ids survive a reload as
 * the list's CheckableList stores and restores them.
 */
@RunWith(RobolectricTestRunner.class)
public class CursorAdapterRowsTest {
	private static final long[] IDS = {21, 22, 23};
	private static final String[] TITLES = {"Alpha", "Beta", "Gamma"};

	private BaseItemAdapter adapter;
	private CursorQueries.QueryArgs args;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		RestLibrary library = RestLibrary.get(context);
		UriEntity entry = new UriEntity(library.albums, library.albums.getContentUri());
		adapter = new BaseItemAdapter(context, new ViewRecycler(), new Arena(BitmapLoader.get(context)), library.albums.getMinDepth(), 0,
				new int[0], 0, 0, 0, 0, 0, entry, null, 0, false);
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "artist", "meta", "aa"});
		for (int i = 0; i < IDS.length; i++) cursor.addRow(new Object[] {IDS[i], TITLES[i], "Artist", "Meta", 0});
		args = new BaseMediaListItem.ListItemData(null, entry.uri, false, null, 1);
		args.cursor = cursor;
	}

	@Test
	public void theAdapterShowsOneRowPerCursorRow() {
		assertTrue(adapter.setCursor(args));

		assertEquals(IDS.length, adapter.getCount());
		CharArrayBuffer title = new CharArrayBuffer(16);
		for (int pos = 0; pos < IDS.length; pos++) {
			assertNotNull(adapter.getView(pos, null).getView());
			assertEquals(IDS[pos], adapter.getStableId(pos));
			adapter.copySectionTitle(pos, title);
			assertEquals(TITLES[pos], new String(title.data, 0, title.sizeCopied));
		}
		assertNull(adapter.getView(IDS.length, null));
	}

	@Test
	public void aReleasedAdapterShowsNoRowsAndClosesItsCursor() {
		adapter.setCursor(args);
		adapter.requestRelease();

		assertEquals(0, adapter.getCount());
		assertEquals(0, adapter.getStableId(0));
		assertNull(args.getCursor());
	}

	@Test
	public void checkedRowsAreFoundAgainByTheirIds() {
		adapter.setCursor(args);
		long[] checked = {2, 0};
		adapter.reserveIds(checked);
		assertArrayEquals(new long[] {23, 21}, checked);

		int[] states = new int[IDS.length];
		assertEquals(2, adapter.fetchIds(checked, states));
		assertArrayEquals(new int[] {1, 0, 1}, states);
		assertEquals(0, adapter.fetchIds(new long[] {99}, states));
	}

	/** The list's letter index: rows without a sort name sort first, and a letter is found after them */
	@Test
	public void aLetterIsFoundPastTheRowsWithoutASortName() {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "az"});
		cursor.addRow(new Object[] {1, null});
		cursor.addRow(new Object[] {2, null});
		cursor.addRow(new Object[] {3, "Beta"});
		cursor.addRow(new Object[] {4, "Gamma"});
		assertEquals(2, CursorQueries.findSectionIndex(new android.util.SparseIntArray(), cursor, 'B', 1));
	}
}
