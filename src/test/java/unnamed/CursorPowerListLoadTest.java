package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.widget.ClickableFastLayout;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.PowerListRowsTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A cursor list loads its rows from the library's provider through the app's "__DataAPI" query
 * chain (data thread, then the main thread) and shows one row per cursor row, the first load
 * scrolled to the row of the id it asked for; checked rows stay checked by their ids when a reload
 * moves them; a load that lands while the list's data changes are paused waits, and shows once the
 * list attaches it again.
 */
@RunWith(RobolectricTestRunner.class)
public class CursorPowerListLoadTest {
	/** The playlists, column 1 as each row's description, the list set to playlist 1002. */
	static final class PlaylistRows extends CursorPowerList {
		PlaylistRows(Context context, PowerList list) {
			super(context, new ViewRecycler(), list, 0);
		}

		@Override public String getTitle(int listType) { return null; }
		@Override public CursorQueries.QueryArgs createRequest() {
			return new CursorQueries.QueryArgs(new String[] {"_id", "playlist"}, getContentUri(), true, null, -1);
		}
		@Override public long computeId() { return 1002; }
		@Override public Uri getContentUri() { return cache.playlists.getContentUri(); }
		@Override public int getItemLayoutRes(int pos) { return 1; }
		@Override public View createView(int type) { return new ClickableFastLayout(context); }
		@Override protected void bindRow(View view, ListItem li, int viewType, int pos) {
			cursor.moveToPosition(pos);
			view.setContentDescription(cursor.getString(1));
		}
	}

	private static PowerList listWithPlaylists(Activity activity) {
		SQLiteDatabase db = ((DatabaseProvider)activity.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= 30; i++) rows.append(i > 1 ? ", " : "").append("(").append(1000 + i).append(", 'List ").append(i < 10 ? "0" : "").append(i).append("')");
		db.execSQL("INSERT INTO playlists (_id, playlist) VALUES " + rows);
		PowerList list = new PowerList(activity, (AttributeSet)null);
		activity.setContentView(list);
		return list;
	}

	private static void show(PowerList list, PlaylistRows rows) {
		float density = list.getResources().getDisplayMetrics().density;
		list.getTransitionManager().applyState(new VerticalGridEdgeEffect(1, null, 60, 0, density), rows, PowerList.NULL_TOUCH_HANDLER);
		ShadowLooper.idleMainLooper();
	}

	private static void awaitLoad(PlaylistRows rows) throws InterruptedException {
		for (int i = 0; i < 200 && rows.pendingRequest == null && rows.pendingItem == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	private static void awaitCount(PlaylistRows rows, int count) throws InterruptedException {
		for (int i = 0; i < 200 && rows.getCount() != count; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void toggle(PowerList list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(row.getContentDescription())) {
				assertTrue(list.selectionManager.toggleItem(((PowerList.LayoutParams)row.getLayoutParams()).item));
			}
		}
	}

	/** The playlists' rows shown in the list, once their first load has arrived */
	private static PlaylistRows loadedRows(Activity activity, PowerList list) throws InterruptedException {
		PlaylistRows rows = new PlaylistRows(activity, list);
		show(list, rows);
		rows.load();
		awaitLoad(rows);
		return rows;
	}

	@Test
	public void theListShowsTheLoadedRowsAtTheAskedRow() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PowerList list = listWithPlaylists(activity);
		PlaylistRows rows = loadedRows(activity, list);

		assertEquals(30, rows.getCount());
		assertEquals(PowerListRowsTest.shownRows(list).toString(), "List 02", PowerListRowsTest.shownRows(list).get(0));
		assertTrue(PowerListRowsTest.shownRows(list).contains("List 05"));
	}

	@Test
	public void checkedRowsFollowTheirIdsAcrossAReload() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PowerList list = listWithPlaylists(activity);
		PlaylistRows rows = loadedRows(activity, list);
		assertTrue(list.startSelection(null));
		ShadowLooper.idleMainLooper();
		toggle(list, "List 03");
		toggle(list, "List 05");
		assertArrayEquals(new int[] {2, 4}, list.selectionManager.getCheckedPositions());

		SQLiteDatabase db = ((DatabaseProvider)activity.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO playlists (_id, playlist) VALUES (1000, 'List 00')");
		rows.load();
		awaitCount(rows, 31);

		assertArrayEquals(new int[] {3, 5}, list.selectionManager.getCheckedPositions());
	}

	@Test
	public void aLoadWhileDataChangesArePausedShowsOnAttach() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PowerList list = listWithPlaylists(activity);
		PlaylistRows rows = new PlaylistRows(activity, list);
		show(list, rows);

		list.pauseDataChanges();
		rows.load();
		awaitLoad(rows);
		assertEquals(0, rows.getCount());
		assertTrue(PowerListRowsTest.shownRows(list).isEmpty());

		list.resumeDataChanges();
		rows.attachTo(list);
		ShadowLooper.idleMainLooper();
		assertEquals(30, rows.getCount());
	}
}
