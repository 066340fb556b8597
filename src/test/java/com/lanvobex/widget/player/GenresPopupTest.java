package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.ChangelogActivity;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.player.list.TextItemView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The tag editor's genres popup: a tap opens the list of genre names, a tap on a row reports that genre and closes the popup. */
@RunWith(RobolectricTestRunner.class)
public class GenresPopupTest {

	@Test
	public void theOpenedPopupListsTheGenresAndAChosenRowReportsItsGenre() throws InterruptedException {
		// a dialog of the program, as the tag editor that shows the popup is
		Activity activity = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
		GenresPopupListLayout genres = new GenresPopupListLayout(activity, null);
		// the dialog window is sized to its content: the screen gets a phone's size
		PopupScreen.show(activity, genres, R.id.genres_popup_list);
		List<String> chosen = new ArrayList<>();
		genres.setOnItemIndexSelectedListener(chosen::add);

		PopupScreen.open(genres);
		String[] names = activity.getResources().getStringArray(R.array.__genres);
		assertEquals(1, genres.state);
		assertEquals(names.length, genres.listAdapter.getCount());
		View row = genres.popupList.getChildAt(0);
		assertTrue(row instanceof TextItemView);
		String title = ((FastTextView) row.findViewById(R.id.res_7f0d001d)).getText().toString();
		assertEquals(names[0], title);

		row.performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(List.of(title), chosen);
		assertEquals(0, genres.state);
	}
}
