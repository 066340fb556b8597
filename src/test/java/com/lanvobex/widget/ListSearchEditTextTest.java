package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.MainThreadMessageBus;
import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * The list search field posts what is typed as msg_setSearchString on the search state's bus;
 * once search is active it shows the state's query without posting it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListSearchEditTextTest {
	/** The search state: its query and its message bus. */
	static final class SearchState implements StateBus {
		String query;
		final MessageBus msgBus = new MainThreadMessageBus(R.id.state_search_in_progress);

		@Override public int getStateBusId() { return R.id.state_search_in_progress; }
		@Override public MessageBus getStateMsgBus() { return msgBus; }
		@Override public boolean hasState(int id) { return false; }
		@Override public int getStateIndex(int id) { return 0; }
		@Override public long getStateLong(int id) { return 0; }
		@Override public float getStateFloat(int id) { return 0; }
		@Override public String getStateName(int id) { return id == R.id.search_query ? query : null; }
		@Override public Object getStateValue(int id) { return null; }
	}

	/** The host both kinds of bus are looked up from. */
	static final class Host extends BusCheckBoxTest.Host implements common.BusHost {
		final RatingBarTouchTest.Host buses;

		Host(Activity base) {
			super(base);
			buses = new RatingBarTouchTest.Host(base);
		}

		@Override public MsgBus getMsgBus(int busId) { return buses.getMsgBus(busId); }
	}

	@Test
	public void typingPostsTheQueryAndTheActiveSearchShowsTheStatesQueryWithoutEcho() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Host host = new Host(activity);
		SearchState search = new SearchState();
		host.getProvider().registerBus(search);
		List<Object> posted = new ArrayList<>();
		search.msgBus.subscribe((bus, what, arg1, arg2, obj) -> {
			if (what == R.id.msg_setSearchString) posted.add(obj);
		});
		ListSearchEditText field = new ListSearchEditText(host);
		activity.setContentView(field);

		field.setText("ro");
		assertEquals(List.of("ro"), posted);

		search.query = "rock";
		search.msgBus.postNow(null, R.id.msg_setSearchString, 0, 0, null); // not active yet: ignored
		assertEquals("ro", field.getText().toString());

		host.getMsgBus(R.id.socialKeyboard).postNow(null, 2131558484, 0, 0, null); // search became active
		assertEquals("rock", field.getText().toString());
		assertEquals(java.util.Arrays.asList("ro", null), posted); // only the two posts above, no echo of "rock"

		host.getMsgBus(R.id.socialKeyboard).postNow(null, R.id.msg_quitSearchMode, 0, 0, null);
		search.query = "jazz";
		search.msgBus.postNow(null, R.id.msg_setSearchString, 0, 0, null);
		assertEquals("rock", field.getText().toString());
	}
}
