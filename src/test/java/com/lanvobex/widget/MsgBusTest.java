package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import support.MsgBusHub;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MsgBusTest {
	static final class Recorder implements MsgBus.MsgBusSubscriber {
		final List<String> got = new ArrayList<>();

		@Override
		public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
			got.add(bus.getBusId() + ":" + what + "," + arg1 + "," + arg2 + "," + obj);
		}
	}

	@Test
	public void postedCommandReachesSubscribersUntilUnsubscribed() {
		final MsgBus bus = new MsgBusHub(1).getMsgBus(7);
		final Recorder a = new Recorder();
		final Recorder b = new Recorder();
		assertSame(bus, bus.subscribe(a));
		bus.register(b);

		bus.post(3, 1, 2, "x");
		bus.send(a, 4, 0, 0, null); // the sender is skipped
		bus.unsubscribe(a);
		bus.post(5, 0, 0, null);

		assertEquals(List.of("7:3,1,2,x"), a.got);
		assertEquals(List.of("7:3,1,2,x", "7:4,0,0,null", "7:5,0,0,null"), b.got);
	}

	@Test
	public void asyncPostAndOffThreadSubscribeArriveThroughTheMainLooper() throws Exception {
		final MsgBus bus = new MsgBusHub(1).getMsgBus(8);
		final Recorder r = new Recorder();
		final Thread t = new Thread(() -> bus.subscribe(r));
		t.start();
		t.join();
		bus.postAsync(9, 1, 0, null);
		assertEquals(List.of(), r.got);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("8:9,1,0,null"), r.got);
	}

	@Test
	public void negativeIdsAreRefused() {
		try {
			new MsgBusHub(1).getMsgBus(1).post(-1, 0, 0, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void helperFindsTheHostsBusOrFallsBack() {
		final Application app = RuntimeEnvironment.getApplication();
		final RatingBarTouchTest.Host host = new RatingBarTouchTest.Host(app);
		final Context inner = new ContextWrapper(host);
		assertSame(host.getMsgBus(2), MsgBus.MsgBusHelper.fromContext(inner, 2));
		assertSame(host.getMsgBus(2), MsgBusHelper.subscribeOrNoop(inner, MsgBus.NOOP, 2, new Recorder()));

		assertSame(MsgBus.NOOP, MsgBus.Helper.get(app, 2));
		try {
			MsgBusHelper.fromContextOrThrow(app, 2);
			fail();
		} catch (AssertionError expected) {
		}
	}
}
