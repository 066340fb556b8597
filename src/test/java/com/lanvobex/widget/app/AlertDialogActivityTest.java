package com.lanvobex.widget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A dialog started by intent, as PseudoAlertDialog starts it, answers on the app bus by its serial. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {
	final List<String> replies = new ArrayList<>();
	final List<Object> args = new ArrayList<>();

	AlertDialogActivity start(Intent intent) {
		final Context app = RuntimeEnvironment.getApplication();
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_app).subscribe((MsgBus.MsgBusSubscriber)(bus, what, arg1, serial, obj) -> {
			if(what == R.id.msg_alert_dialog) {
				replies.add(arg1 + "@" + serial);
				args.add(obj);
			}
		});
		intent.setClass(app, AlertDialogActivity.class).putExtra("EXTRA_SERIAL", 42);
		final AlertDialogActivity a = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
		assertEquals("15@42", replies.remove(0)); // the dialog's window exists
		args.remove(0);
		return a;
	}

	@Test
	public void showsTitleAndButtonsAndPositiveClickReportsAndCloses() {
		final AlertDialogActivity a = start(new Intent().putExtra("EXTRA_TITLE", "Delete list?")
				.putExtra("EXTRA_POSITIVE_BUTTON", "Delete").putExtra("EXTRA_NEGATIVE_BUTTON", "Keep"));

		assertEquals("Delete list?", ((TextView)a.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button3).getVisibility());

		com.lanvobex.audioplayer.MainScreenJobsTest.tap(a.findViewById(R.id.button1));
		ShadowLooper.idleMainLooper();
		assertEquals("-1@42", replies.get(0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void finishCommandReachesOnlyTheDialogOfItsSerial() {
		final AlertDialogActivity a = start(new Intent().putExtra("EXTRA_TITLE", "Scan").putExtra("EXTRA_POSITIVE_BUTTON", "OK"));
		final MsgBus bus = MsgBusHelper.fromContextOrThrow(a, R.id.bus_app);

		bus.post(R.id.cmd_alert_dialog, 3, 41, null);
		assertFalse(a.isFinishing());
		bus.post(R.id.cmd_alert_dialog, 3, 42, null);
		assertTrue(a.isFinishing());
	}

	/** Drawn to target/multi-choice.png: the rows, the checked one light, and the buttons below them */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void multiChoiceItemClickReportsItsCheckAndSelectAllChecksEveryItem() throws Exception {
		final AlertDialogActivity a = start(new Intent().putExtra("EXTRA_TITLE", "Folders")
				.putExtra("EXTRA_POSITIVE_BUTTON", "OK").putExtra("EXTRA_CHOICE_MODE", 2)
				.putExtra("EXTRA_ITEMS", new CharSequence[] {"Music", "Podcasts", "Books"})
				.putExtra("EXTRA_CHECKED_ITEMS", new boolean[] {true, false, false}));
		final misc.ChoiceList list = a.multiChoiceView;

		com.lanvobex.audioplayer.MainScreenJobsTest.tap(list.getChildAt(1));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the list clicks the row once it has shown it pressed
		com.lanvobex.audioplayer.StartTest.writeScreen(a, new java.io.File("target/multi-choice.png"));
		assertEquals("4@42", replies.get(0));
		final misc.ItemClickResult r = (misc.ItemClickResult)args.get(0);
		assertEquals(1, r.position);
		assertTrue(r.checked);

		// No neutral label: button3 is "select all"; with one item unchecked it checks them all.
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(a.findViewById(R.id.button3));
		assertEquals("14@42", replies.get(1));
		assertEquals(Boolean.TRUE, args.get(1));
		assertTrue(list.checkedState[0] && list.checkedState[1] && list.checkedState[2]);
	}
}
