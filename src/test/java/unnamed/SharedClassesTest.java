package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedClassesTest {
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

	@Test
	public void scaledDrawableTakesSeventyPercentOfEachSideCentered() {
		final android.graphics.drawable.ColorDrawable icon = new android.graphics.drawable.ColorDrawable(0xff00ff00);
		new ScaledDrawable(icon).setBounds(0, 0, 200, 100);
		assertEquals(new android.graphics.Rect(30, 15, 170, 85), icon.getBounds());
	}
}
