package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The value resources that the code names, the numeric ids that it uses in their place, and how it reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceValuesTest {

	private static Resources res() {
		return RuntimeEnvironment.getApplication().getResources();
	}

	@Test
	public void everyValueNameInTheSourcesIsInR() throws Exception {
		final Pattern ref = Pattern.compile("(?<![\\w.])R\\.(string|plurals|id|attr|styleable|dimen|color|integer|bool|array|style|bus|bus_msg)\\.([\\w\\u0590-\\u05ff]+)");
		assertEquals(new ArrayList<String>(), namesMissingFromR(ref));
	}

	/** The matches of ref (group 1 the type, 2 the name) in the sources, outside milk's own R, that R lacks. */
	static List<String> namesMissingFromR(Pattern ref) throws Exception {
		final List<String> missing = new ArrayList<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				if (f.toString().contains("com/lanvobex/milk")) continue; // its own hand-written R
				final Matcher m = ref.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				while (m.find()) {
					// TextStyleLoader's comments name its callers' own indexes aA_*; aA itself holds android's attrs (aA_android_*)
					if (m.group(2).startsWith("aA_") && f.endsWith("TextStyleLoader.java")) continue;
					try {
						Class.forName("com.lanvobex.audioplayer.R$" + m.group(1)).getField(m.group(2));
					} catch (NoSuchFieldException e) {
						missing.add(m.group());
					}
				}
			}
		}
		return missing;
	}

	@Test
	public void numericIdsKeepTheirValueAndType() throws Exception {
		final Pattern pin = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]{8})\"/>");
		final Matcher m = pin.matcher(new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), StandardCharsets.UTF_8));
		int n = 0;
		while (m.find()) {
			final int id = (int) Long.parseLong(m.group(3), 16);
			assertEquals(m.group(), m.group(1), res().getResourceTypeName(id));
			assertEquals(m.group(), m.group(2), res().getResourceEntryName(id));
			n++;
		}
		assertTrue(n > 600);
		// SettingsHelperBase picks its helper by these, DefaultPrefsInitializer reads them as preference screens
		assertEquals("xml", res().getResourceTypeName(0x7f060025));
		// what the code shows through a numeric id, with the argument that it formats in
		assertTrue(res().getString(0x7f080426, 44100, 320, "mp3", 16).contains("44100"));
	}

	@Test
	public void valuesReadTheWayTheCodeReadsThem() {
		// formatted texts take the arguments that the callers pass
		assertEquals("2 channels", res().getString(R.string.d_channels, 2));
		assertEquals("3 items", res().getQuantityString(R.plurals.items, 3, 3));
		// arrays read in parallel by index have the same length
		assertEquals(res().getStringArray(R.array.buf_presets).length, res().getIntArray(R.array.buf_presets_values_int).length);
		final TypedArray icons = res().obtainTypedArray(R.array.repeat_icons_32dp);
		assertEquals(res().getStringArray(R.array.repeat_modes_summary).length, icons.length());
		assertTrue(icons.getResourceId(0, 0) != 0);
		icons.recycle();
		// a theme holds the attrs that the code resolves from it; UiUtils throws unless 0x7f010473 is a boolean
		final Resources.Theme theme = res().newTheme();
		theme.applyStyle(R.style.AppThemeNormal, true);
		final TypedValue tv = new TypedValue();
		assertTrue(theme.resolveAttribute(0x7f010473, tv, true));
		assertEquals(TypedValue.TYPE_INT_BOOLEAN, tv.type);
		assertTrue(theme.resolveAttribute(R.attr.colorIconPrimary, tv, true));
		// a styleable read by literal index (EqActivity reads index 62 of Skin) is long enough, defaults apply
		final TypedArray skin = theme.obtainStyledAttributes(R.styleable.Skin);
		assertTrue(skin.length() > 62);
		assertEquals(7, skin.getResourceId(62, 7));
		skin.recycle();
	}
}
