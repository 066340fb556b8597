package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.format.Formatter;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.FastButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The migration dialog: it counts the huawei package's files on shared storage, its Copy copies them into this
 * app's files folder and says done; a refused storage permission ends in the permission error.
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiMigrationActivityTest {
	private static HuaweiMigrationActivity openWithSource(Application app) throws Exception {
		File source = new File(app.getExternalFilesDir(null).getParentFile().getParentFile(), "com.lanvobex.audioplayer.huawei/files");
		new File(source, "lists").mkdirs();
		Files.write(new File(source, "settings.txt").toPath(), "hello".getBytes());
		Files.write(new File(source, "lists/road.m3u").toPath(), "a.mp3".getBytes());
		// Nothing in the program starts the dialog yet: the plain intent that its code reads (no "access", no "notice").
		HuaweiMigrationActivity activity = Robolectric.buildActivity(HuaweiMigrationActivity.class,
				new Intent(app, HuaweiMigrationActivity.class)).setup().get();
		waitForState(activity, 2);
		assertEquals(app.getString(R.string.huawei_migration_found_d_s, 2, Formatter.formatShortFileSize(app, 10)),
				activity.getMessageView().getText().toString());
		return activity;
	}

	private static void waitForState(HuaweiMigrationActivity activity, int state) throws InterruptedException {
		for (int i = 0; i < 200 && activity.state != state; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(state, activity.state);
	}

	@Test
	public void copyCopiesTheInspectedFilesAndSaysDone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HuaweiMigrationActivity activity = openWithSource(app);

		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.button1));
		waitForState(activity, 4);
		assertEquals(app.getString(R.string.done), activity.getMessageView().getText().toString());
		File target = app.getExternalFilesDir(null);
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(target, "settings.txt").toPath()));
		assertArrayEquals("a.mp3".getBytes(), Files.readAllBytes(new File(target, "lists/road.m3u").toPath()));

		// OK ends the flow: the dialog, held while done, closes.
		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.button1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingSourceShowsItsErrorAndRetryInspectsAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HuaweiMigrationActivity activity = Robolectric.buildActivity(HuaweiMigrationActivity.class,
				new Intent(app, HuaweiMigrationActivity.class)).setup().get();
		waitForState(activity, 6);
		assertTrue(activity.getMessageView().getText().toString().contains("com.lanvobex.audioplayer.huawei/files"));
		assertEquals(app.getString(R.string.retry), ((FastButton) activity.findViewById(R.id.button1)).getTextString());

		new File(app.getExternalFilesDir(null).getParentFile().getParentFile(), "com.lanvobex.audioplayer.huawei/files").mkdirs();
		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.button1));
		waitForState(activity, 2);
	}

	@Test
	public void accessStartClosesWithoutShowingAnything() {
		Application app = RuntimeEnvironment.getApplication();
		HuaweiMigrationActivity activity = Robolectric.buildActivity(HuaweiMigrationActivity.class,
				new Intent(app, HuaweiMigrationActivity.class).putExtra("access", true)).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(0, activity.state);
	}

	@Test
	public void noticeAfterTheSwapShowsOnceAndOffersTheFolderChoice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(app.getNoBackupFilesDir(), "migration");
		dir.mkdirs();
		Files.write(new File(dir, app.getPackageName()).toPath(), new byte[] {1});
		assertTrue(new File(dir, "swapped").createNewFile());
		Intent notice = new Intent(app, HuaweiMigrationActivity.class).putExtra("notice", true);
		HuaweiMigrationActivity activity = Robolectric.buildActivity(HuaweiMigrationActivity.class, notice).setup().get();
		assertEquals(app.getString(R.string.huawei_migration_notice), activity.getMessageView().getText().toString());

		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.button2));
		assertEquals(MusicFoldersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		for (int i = 0; i < 200 && new File(dir, "swapped").exists(); i++) Thread.sleep(10);
		assertTrue(Robolectric.buildActivity(HuaweiMigrationActivity.class, notice).setup().get().isFinishing());
	}

	@Test
	public void refusedStoragePermissionShowsThePermissionError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HuaweiMigrationActivity activity = openWithSource(app);

		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.button1));
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.huawei_migration_err_permission), activity.getMessageView().getText().toString());
		assertEquals(app.getString(R.string.retry), ((FastButton) activity.findViewById(R.id.button1)).getTextString());
		assertTrue(!new File(app.getExternalFilesDir(null), "settings.txt").exists());
	}
}
