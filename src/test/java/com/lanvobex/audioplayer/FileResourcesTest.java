package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.JsonReader;
import android.view.animation.AnimationUtils;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import unnamed.DataUtils;

/** The file resources that the code names (layouts, xml, menus, drawables, anims, raw), and how it reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileResourcesTest {

	@Test
	public void everyFileResourceNameInTheSourcesIsInR() throws Exception {
		final Pattern ref = Pattern.compile("(?<!android\\.)\\bR\\.(layout|xml|menu|drawable|mipmap|anim|raw)\\.([\\w\\u0590-\\u05ff]+)");
		assertEquals(new ArrayList<String>(), ResourceValuesTest.namesMissingFromR(ref));
	}

	@Test
	public void fileResourcesOpenTheWayTheCodeReadsThem() throws Exception {
		final Context c = RuntimeEnvironment.getApplication();
		// the media-button beep: 16-bit stereo PCM, written to an AudioTrack in whole frames
		final byte[] beep = DataUtils.readRawResourceBytes(c);
		assertTrue(beep.length > 0 && beep.length % 4 == 0);
		// BaseWidgetConfigure.readStyleList: a JSON array of style objects with a label
		try (JsonReader r = new JsonReader(new InputStreamReader(c.getResources().openRawResource(R.raw.ll1l), "UTF-8"))) {
			r.beginArray();
			r.beginObject();
			assertEquals("label", r.nextName());
		}
		// PluginDiscovery and SkinDiscovery: the document starts with <plugins> / <skins>, children carry their attributes
		final XmlResourceParser p = c.getResources().getXml(R.xml.plugins);
		while (p.next() != XmlPullParser.START_TAG) { }
		assertEquals("plugins", p.getName());
		while (p.next() != XmlPullParser.START_TAG) { }
		assertEquals("plugin", p.getName());
		assertTrue(p.getAttributeValue(null, "uniqName").startsWith("com.lanvobex.audioplayer/"));
		final XmlResourceParser s = c.getResources().getXml(R.xml.skins);
		while (s.next() != XmlPullParser.START_TAG) { }
		assertEquals("skins", s.getName());
		// the activities' fades
		assertEquals(300, AnimationUtils.loadAnimation(c, R.anim.fade_in).getDuration());
	}
}
