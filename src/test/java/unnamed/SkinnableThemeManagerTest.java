package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Picking a built-in skin: the theme, its id and the layout id that settings compare on their next start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SkinnableThemeManagerTest {
	private Application app;
	private SkinnableThemeManager manager;
	private final Resources.Theme[] notified = new Resources.Theme[1];

	@Before
	public void setUp() {
		TypedPrefs.InitGuard.markInitialized();
		app = RuntimeEnvironment.getApplication();
		manager = new SkinnableThemeManager(app, TypedPrefsManager.getPrefs(app), (m, theme) -> notified[0] = theme);
	}

	@Test
	public void aBuiltInSkinFromSkinsXmlIsAppliedAndChangesTheLayoutId() {
		final int skinStyle = app.getResources().getIdentifier("res_7f0e013b", "style", app.getPackageName());
		final int layoutBefore = manager.getLayoutId();

		manager.initThemeAndLang(null, skinStyle, "", false);

		assertEquals(skinStyle, manager.getThemeId());
		assertEquals(skinStyle, TypedPrefs.theme_id);
		assertNull(TypedPrefs.theme_pak);
		assertSame(manager.getTheme2(), notified[0]);
		// SettingsActivity restarts on its next start when the layout id differs from the one it was created with.
		assertNotEquals(layoutBefore, manager.getLayoutId());

		// The same skin again, without force, rebuilds nothing.
		final int layoutAfter = manager.getLayoutId();
		manager.initThemeAndLang(null, skinStyle, "", false);
		assertEquals(layoutAfter, manager.getLayoutId());
	}

	@Test
	public void aSkinThatSkinsXmlDoesNotListFallsBackToTheNormalTheme() {
		manager.initThemeAndLang(null, 0x7f0e7777, "", true);

		assertEquals(R.style.AppThemeNormal, manager.getThemeId());
	}

	@Test
	public void aLanguageTagSetsTheLocaleAndAnEmptyOneRestoresTheStartLocale() {
		final Locale start = manager.defaultLocale;
		final int layoutBefore = manager.getLayoutId();

		manager.setLanguage("pt_BR");
		assertEquals(new Locale("pt", "BR"), app.getResources().getConfiguration().locale);
		assertNotEquals(layoutBefore, manager.getLayoutId());

		manager.setLanguage("");
		assertEquals(start, Locale.getDefault());
	}
}
