package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import unnamed.PooledItemAdapter;
import unnamed.ItemTable;
import unnamed.ListItem;
import unnamed.VerticalGridEdgeEffect;
import unnamed.ViewRecycler;

/**
 * A PowerList given the grid engine and a cursor's rows (as TransitionManager.applyState installs
 * them; one column of 60 px rows) shows one row per cursor row, and a tap on a row reaches the
 * list's ItemActionsListener with that row's position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerListRowsTest {
	/** The rows of a cursor: column 1 becomes the row's description. */
	static final class CursorRows extends PooledItemAdapter {
		final Cursor cursor;

		CursorRows(Context context, ViewRecycler pool, Cursor cursor) {
			super(context, pool);
			this.cursor = cursor;
			count = cursor.getCount();
		}

		@Override
		public View createView(int type) {
			return new ClickableFastLayout(context);
		}

		@Override
		public void bindView(View view, ListItem info, int viewType, int pos) {
			cursor.moveToPosition(pos);
			view.setContentDescription(cursor.getString(1));
		}

		@Override
		public int getViewTypeFor(int pos) {
			return 1;
		}
	}

	private static PowerList listOf(Activity activity, Cursor cursor) {
		PowerList list = new PowerList(activity, (AttributeSet)null);
		float density = activity.getResources().getDisplayMetrics().density;
		list.getTransitionManager().applyState(new VerticalGridEdgeEffect(1, null, 60, 0, density),
				new CursorRows(activity, new ViewRecycler(), cursor), PowerList.NULL_TOUCH_HANDLER);
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();
		return list;
	}

	/** The content descriptions of the rows that stand within the list's height. */
	public static List<CharSequence> shownRows(PowerList list) {
		List<CharSequence> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getVisibility() == View.VISIBLE && row.getBottom() + row.getTranslationY() > 0
					&& row.getTranslationY() < list.getHeight()) shown.add(row.getContentDescription());
		}
		return shown;
	}

	@Test
	public void theListShowsTheCursorRowsAndATapReachesItsHandler() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title"});
		cursor.addRow(new Object[] {11L, "Alpha"});
		cursor.addRow(new Object[] {12L, "Beta"});
		cursor.addRow(new Object[] {13L, "Gamma"});
		PowerList list = listOf(activity, cursor);

		assertEquals(List.of("Alpha", "Beta", "Gamma"), shownRows(list));

		List<Integer> clicked = new ArrayList<>();
		list.setItemActionsListener(new PowerList.ItemActionsListener() {
			@Override public void onItemClicked(ListItem item) { clicked.add(item.position); }
			@Override public void onItemLongClicked(ListItem item) {}
			@Override public void onItemChildClicked(ListItem item, View view) {}
		});
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Beta".equals(list.getChildAt(i).getContentDescription())) list.getChildAt(i).performClick();
		}
		assertEquals(List.of(1), clicked);

		list.addInteractivityFlags(4); // touches blocked: a tap reaches no handler
		list.getChildAt(0).performClick();
		assertEquals(List.of(1), clicked);
	}

	@Test
	public void scrollingBringsInTheRowsBelow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title"});
		for (int i = 0; i < 40; i++) cursor.addRow(new Object[] {(long)i, "Row " + i});
		PowerList list = listOf(activity, cursor);
		assertTrue(shownRows(list).contains("Row 0"));
		assertFalse(shownRows(list).contains("Row 30"));

		list.scrollBy(0f, -30 * 60f, true); // the content moves up by 30 rows
		ShadowLooper.idleMainLooper();

		assertTrue(shownRows(list).toString(), shownRows(list).contains("Row 30"));
		assertFalse(shownRows(list).contains("Row 0"));
	}

	/** The list's ring of row items (PowerList.itemRing) keeps each row at its position when a scroll also grows the range. */
	@Test
	public void theRowRingKeepsRowsAtTheirPositionsAsTheRangeGrows() {
		ItemTable ring = new ItemTable();
		ring.setRange(0, 3);
		ring.setRange(2, 7); // the ring now starts at slot 2
		ListItem[] rows = new ListItem[8];
		for (int pos = 2; pos <= 7; pos++) ring.setItem(pos, rows[pos] = new ListItem());

		ring.setRange(5, 13); // more rows than the ring holds
		assertSame(rows[5], ring.getItem(5));
		assertSame(rows[7], ring.getItem(7));

		ring.setRange(100, 103);
		ring.setRange(0, 20); // back to the top, with more rows still
		ring.setItem(0, rows[0] = new ListItem());
		assertSame(rows[0], ring.getItem(0));
	}
}
