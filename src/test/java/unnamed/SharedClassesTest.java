package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedClassesTest {
	static final class Container extends FrameLayout implements ClickActions {
		final boolean handles;
		final List<View> clicked = new ArrayList<>();

		Container(Context context, boolean handles) {
			super(context);
			this.handles = handles;
		}

		@Override
		public boolean onChildViewClicked(View view) {
			clicked.add(view);
			return handles;
		}

		@Override
		public boolean onChildViewLongClicked(View view) {
			return false;
		}
	}

	@Test
	public void clickGoesToTheNearestContainerThatHandlesIt() {
		final Context context = RuntimeEnvironment.getApplication();
		final Container outer = new Container(context, true);
		final Container inner = new Container(context, false);
		final View button = new View(context);
		outer.addView(inner);
		inner.addView(button);

		assertSame(outer, ClickActions.ClickListener.onClick(button));
		assertEquals(List.of(button), inner.clicked);
		assertEquals(List.of(button), outer.clicked);
		assertNull(ClickActions.ClickListener.getLongClickHandler(button));
		assertNull(ClickActions.ClickListener.onClick(new View(context)));
	}

	@Test
	public void idListGrowsAndTakesRanges() {
		final IdList list = new IdList(1);
		list.add(5);
		list.add(6);
		list.addRange(new long[]{1, 2, 3, 4}, 1, 3);
		final IdList all = new IdList(new long[]{9});
		all.addAll(list);
		assertEquals(5, all.len);
		assertArrayEquals(new long[]{9, 5, 6, 2, 3}, java.util.Arrays.copyOf(all.ids, all.len));
	}
}
