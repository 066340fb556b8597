package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.widget.ClickableFastLayout;
import com.lanvobex.widget.PowerList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A slide transition begun and run through the list's TransitionManager, as the list controller
 * opens a level, moves the list from one level's rows to the next level's rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListLevelTransitionTest {
	/** One row per title, the title as the row's description. */
	static final class Rows extends PooledItemAdapter {
		final String[] titles;

		Rows(Context context, String... titles) {
			super(context, new ViewRecycler());
			this.titles = titles;
			count = titles.length;
		}

		@Override public View createView(int type) { return new ClickableFastLayout(context); }
		@Override public void bindView(View view, ListItem info, int viewType, int pos) { view.setContentDescription(pos < 0 ? "Header" : titles[pos]); }
		@Override public int getViewTypeFor(int pos) { return 1; }
	}

	private static List<CharSequence> shownRows(PowerList list) {
		List<CharSequence> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getVisibility() == View.VISIBLE && row.getLeft() + row.getTranslationX() < list.getWidth()
					&& row.getRight() + row.getTranslationX() > 0) shown.add(row.getContentDescription());
		}
		return shown;
	}

	@Test
	public void aSlideTransitionMovesTheListToTheNextLevel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PowerList list = new PowerList(activity, (AttributeSet)null);
		float density = activity.getResources().getDisplayMetrics().density;
		list.getTransitionManager().applyState(new VerticalGridEdgeEffect(1, null, 60, 0, density),
				new Rows(activity, "Album A", "Album B"), PowerList.NULL_TOUCH_HANDLER);
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Album A", "Album B"), shownRows(list));

		Rows tracks = new Rows(activity, "Track 1", "Track 2", "Track 3");
		TransitionManager.TransitionTarget next = new TransitionManager.TransitionTarget(
				new VerticalGridEdgeEffect(1, null, 60, 0, density), tracks, PowerList.NULL_TOUCH_HANDLER);
		assertTrue(list.getTransitionManager().beginTransition(ItemTransition.SlideTransition.SlideInTransition.class, next, -1, -1, false, true, null));
		list.getTransitionManager().animateTo(true, true, false, 0.25f);
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(3));

		assertSame(tracks, list.getProvider());
		assertEquals(List.of("Track 1", "Track 2", "Track 3"), shownRows(list));
	}

	/** Where the next level's first row stands halfway through the given transition. */
	private static float firstNextRowXHalfway(Class<?> transition) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PowerList list = new PowerList(activity, (AttributeSet)null);
		float density = activity.getResources().getDisplayMetrics().density;
		list.getTransitionManager().applyState(new VerticalGridEdgeEffect(1, null, 60, 0, density),
				new Rows(activity, "Album A"), PowerList.NULL_TOUCH_HANDLER);
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();
		TransitionManager.TransitionTarget next = new TransitionManager.TransitionTarget(
				new VerticalGridEdgeEffect(1, null, 60, 0, density), new Rows(activity, "Track 1"), PowerList.NULL_TOUCH_HANDLER);
		assertTrue(list.getTransitionManager().beginTransition(transition, next, -1, -1, false, true, null));
		list.setTransitionRatio(0.5f);
		list.commitLayout(true, true);
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Track 1".contentEquals(list.getChildAt(i).getContentDescription())) return list.getChildAt(i).getX();
		}
		throw new AssertionError("no row of the next level");
	}

	@Test
	public void aSlideOutSlidesOppositeToASlideInAndAFadeDoesNotSlide() {
		assertTrue(firstNextRowXHalfway(ItemTransition.SlideTransition.SlideInTransition.class) > 0);
		assertTrue(firstNextRowXHalfway(ItemTransition.SlideTransition.SlideOutTransition.class) < 0);
		assertEquals(0f, firstNextRowXHalfway(ItemTransition.SlideTransition.FadeTransition.class), 0f);
	}

	/** A list that is a row of another list hands its header row to the clicked row's place, offset by its own row's place. */
	@Test
	public void aTransitionFromAListInsideAnotherListsRowIsPlacedByThatRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		float density = activity.getResources().getDisplayMetrics().density;
		PowerList outer = new PowerList(activity, (AttributeSet)null);
		PowerList inner = new PowerList(activity, (AttributeSet)null);
		Rows albums = new Rows(activity, "Album A", "Album B");
		ListItemRow header = new ListItemRow(inner, 0, 1, 1, 0, 0, albums);
		PowerList.ItemInfo shown = new PowerList.ItemInfo();
		shown.itemType = 1;
		shown.position = -1;
		header.setData(shown);
		inner.getTransitionManager().applyState(new VerticalGridEdgeEffect(1, header, 60, 0, density), albums, PowerList.NULL_TOUCH_HANDLER);
		outer.getTransitionManager().applyState(new VerticalGridEdgeEffect(1, null, 60, 0, density), new Rows(activity), PowerList.NULL_TOUCH_HANDLER);
		PowerList.LayoutParams row = new PowerList.LayoutParams();
		row.item = new ListItem();
		row.item.getOrCreateMetrics(1).setRect(0, 500, 1080, 2500);
		outer.addView(inner, row);
		activity.setContentView(outer);
		inner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		inner.layout(0, 500, 1080, 2500);
		ShadowLooper.idleMainLooper();

		TransitionManager.TransitionTarget next = new TransitionManager.TransitionTarget(
				new VerticalGridEdgeEffect(1, null, 60, 0, density), new Rows(activity, "Track 1", "Track 2"), PowerList.NULL_TOUCH_HANDLER);
		assertTrue(inner.getTransitionManager().beginTransition(ItemTransition.SlideTransition.SlideInTransition.class, next, 0, 1, false, true, null));
		// "Track 2" stands 60 (the spacing of empty rows) down the next level; the list's row 500 down.
		assertEquals(560, header.getLayout(next.layout.position).top);
	}
}
