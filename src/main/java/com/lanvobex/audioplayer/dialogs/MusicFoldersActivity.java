/*
 * Lets the user choose which storage folders the library scan covers. On its first call,
 * loadSubFolders builds three lower-cased path sets: selectable storages, root volumes and
 * unmounted storages. It then fills the tree through scanFoldersCore, which lists subdirectories
 * with FolderScanner and adds a load-more placeholder wherever deeper folders exist.
 * applyFolderIcon marks folders found in those sets, and any unmounted match makes onTreeUpdated
 * show a replug legend. acceptSelection joins the chosen paths with the path separator, stores
 * them and starts a rescan only when the list changed.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.widget.DialogBehavior;
import com.lanvobex.widget.FastButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import unnamed.AlertDialogWrapper;
import unnamed.AppUtils;
import unnamed.DataUtils;
import unnamed.FolderTreeAdapter.FolderInfo;
import unnamed.MessageBus;
import unnamed.SafDirScanner;
import unnamed.SafUtils;
import unnamed.StorageProvider;
import unnamed.TypedPrefsManager;

public class MusicFoldersActivity extends BaseFoldersTreeSelectionActivity {
	/**
	 * Icon ids used by applyFolderIcon: selected or partial, each with its own root-volume form.
	 */
	private int selectedIconId;
	private int selectedRootIconId;
	private int partialIconId;
	private int partialRootIconId;
	/**
	 * Set when applyFolderIcon meets an unmounted storage; onTreeUpdated reads it to decide
	 * whether to show the legend.
	 */
	private boolean hasPartialFolders;

	private Html.ImageGetter imageGetter;
	/**
	 * Lower-cased paths with a trailing slash; all three sets stay null until loadSubFolders first
	 * runs.
	 */
	private HashSet selectedPaths;
	private Set rootPaths;
	private TreeSet partialPaths;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((FastButton)findViewById(R.id.btn_close)).setText(R.string.close_no_scan);
		((FastButton)findViewById(R.id.btn_retry)).setText(R.string.add_all_folders);
		((FastButton)findViewById(R.id.btn_update)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.empty)).setText(R.string.select_folders_to_scan);
		((TextView)findViewById(R.id.progress_text)).setText(R.string.loading_folders);

		setTitle(R.string.music_folders);

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Sizes inline legend images by screen density.
		imageGetter = new DensityImageGetter(this, metrics.density);

		selectedIconId = R.drawable.ic_folder_selected;
		selectedRootIconId = R.drawable.ic_folder_selected_root;

		partialIconId = R.drawable.ic_folder_partial;
		partialRootIconId = R.drawable.ic_folder_partial_root;

		DialogBehavior.requireFromContext(this).keepInitialStateOnLoad();
		// Asks for the loading progress view with a 500 ms delay; onTreeUpdated returns the dialog
		// to normal.
		DialogBehavior.requireFromContext(this).toProgressDelayed(R.string.loading_folders, 500);
	}

	/**
	 * Turns the stored folder preference into lower-cased paths without a trailing slash, so
	 * "/storage/ABC/Music/" becomes "/storage/abc/music".
	 */
	@Override protected final HashSet getInitialCheckedPaths() {
		final String foldersString = TypedPrefs.folders;
		final String[] folders = StorageProvider.getFolders(this, foldersString);
		final HashSet<String> paths = new HashSet<String>();
		for (String folder: folders) {
			if (folder.endsWith("/")) {
				folder = folder.substring(0, folder.length() -1);
			}
			paths.add(folder.toLowerCase(Locale.ROOT));
		}
		return paths;
	}

	@Override protected final void onTreeUpdated() {
		super.onTreeUpdated();

		if (hasPartialFolders) {
			final TextView textView = (TextView)findViewById(R.id.legend);
			String legendText = getString(R.string.storages_usb_storages);
			// Keeps the text after the last "> " with its leading space: "x> USB" gives " USB". If
			// the marker is missing or at index 0, the whole string is used.
			int lastSlash = legendText.lastIndexOf("> ");
			if (lastSlash > 0) {
				legendText = legendText.substring(lastSlash + 1);
			}
			textView.setText(Html.fromHtml(getString(R.string.must_replug_storage2)
			+ " " + legendText, imageGetter, null));
			textView.setVisibility(View.VISIBLE);
		}
		DialogBehavior.requireFromContext(this).toNormal();
	}

	/**
	 * Looks up Html image sources by drawable resource name in the app package and sizes each one
	 * to a 20 dp square.
	 */
	final static class DensityImageGetter implements Html.ImageGetter {
		private float density;
		private Context context;
		private Resources resources;
		private String packageName;

		public DensityImageGetter(Context context, float density) {
			this.density = density;

			this.context = context.getApplicationContext();
			resources = this.context.getResources();
			packageName = this.context.getPackageName();
		}

		@Override public final Drawable getDrawable(String source) {
			Drawable drawable = null;
			// An unknown name gives id 0, so null is returned.
			int id = resources.getIdentifier(source, "drawable", packageName);
			if (id != 0) {
				drawable = resources.getDrawable(id);
				// 20 dp in pixels, rounded: density 1.5 gives 30 and density 2.625 gives 53.
				int size = (int) ((20 * density) + 0.5f);
				drawable.setBounds(0, 0, size, size);
			}
			return drawable;
		}
	}

	/**
	 * Collects the directories found by a scan and ignores files. endDirectory returns false once
	 * the load task is cancelled or stopRequested is set.
	 */
	static final class FolderScanner extends SafDirScanner {
		public ArrayList folderPaths = new ArrayList(50);
		public boolean stopRequested;
		private FolderLoadTask task;

		public FolderScanner(Context context, FolderLoadTask task) {
			super(context, null, false);
			this.task = task;
		}

		@Override public final boolean fileFound(String filename, int flags, int type, long size, long lastModified, String mimeType) {
			return false;
		}

		@Override public final boolean startDirectory(String filename, long lastModified) {
			String lastSegment = DataUtils.getLastSegment(filename);
			// Hidden names starting with a dot are skipped; the trailing slash is trimmed before
			// storing.
			if (!lastSegment.startsWith(".")) {
				if (filename.endsWith("/")) {
					filename = filename.substring(0, filename.length() - 1);
				}
				folderPaths.add(filename);
			}
			return false;
		}

		@Override public final boolean endDirectory(String filename, long lastModified) {
			return !(task.isCancelled() || stopRequested);
		}
	}

	/**
	 * Writes the selected folder list to {@link TypedPrefs#folders} prefs and initiates a library scan
	 * if the list has changed.
	 */
	@Override protected final boolean acceptSelection(String[] selectedPaths) {
		// The result stays canceled unless the stored list really changes; the return value is
		// true for any non-empty selection.
		boolean result = false;
		setResult(Activity.RESULT_CANCELED);

		if (selectedPaths.length > 0) {
			// Drops paths already covered by a selected parent before joining.
			selectedPaths = DataUtils.removeRedundantPrefixes(selectedPaths);

			final StringBuilder resultString = new StringBuilder();
			for (int i = 0; i < selectedPaths.length; i++) {
				if (resultString.length() != 0) {
					resultString.append(File.pathSeparatorChar);
				}
				resultString.append(selectedPaths[i]);
			}

			// Covers the case where removing prefixes leaves nothing to join.
			if (resultString.length() == 0) {
				showEmptySelectionDialog();
			} else {
				final String selectedFolders = resultString.toString();
				final String currentFolders = TypedPrefs.folders;

				// Compares case-insensitively with the stored list, or with
				// StorageProvider.getStorageFolders when none is stored, so choosing the same
				// folders again starts no scan.
				if (!selectedFolders.equalsIgnoreCase(
				!TextUtils.isEmpty(currentFolders) ? currentFolders : StorageProvider
						.getStorageFolders(this))) {
					TypedPrefs.folders = selectedFolders;
					((TypedPrefsManager)getApplication().getSystemService("TypedPrefsManager"))
					.commit();

					setResult(Activity.RESULT_OK);

					// New music folder -> rescan
					ScanDispatcherService.scanDirs(this, "folders selected");
				}
				result = true;
			}
		} else {
			showEmptySelectionDialog();
		}
		return result;
	}

	/**
	 * folder is null for the top-level volumes, or a collapsed folder that is being expanded.
	 */
	@Override protected final void loadSubFolders(FolderLoadTask task, FolderNode node, FolderInfo folder) {
		final FolderScanner scanner = new FolderScanner(getApplicationContext(), task);
		long t = System.currentTimeMillis();

		// The path sets are built once and reused for later expansions.
		if (selectedPaths == null) {
			final String[] selectedPathsArray = StorageProvider.getStorages(this, true);
			selectedPaths = new HashSet<String>();

			final Set<String> kk = StorageProvider.getKitKatVolumes(getApplicationContext());
			rootPaths = new HashSet<String>();
			for (String value : kk) {
				// Lower-cased and ending with a slash, to match the form applyFolderIcon looks up.
				rootPaths.add(DataUtils.withTrailingSlash(value.toLowerCase(Locale.ROOT)));
			}

			for (String selectedPath : selectedPathsArray) {
				// Skip the emulated legacy storage unless some known path lies under it
				if ("/storage/emulated/legacy".equalsIgnoreCase(selectedPath)) {
					boolean has = false;
					// checkedPaths is read under its own lock, as in addLoadMoreNode.
					synchronized (checkedPaths) {
						for (String path : (HashSet<String>) checkedPaths) {
							if (path.startsWith("/storage/emulated/legacy")) {
								has = true;
								break;
							}
						}
					}
					if (!has) continue;
				}

				String lcPath = DataUtils.withTrailingSlash(selectedPath.toLowerCase(Locale.ROOT));
				selectedPaths.add(lcPath);
			}
			// Unmounted storages give the partial icons in applyFolderIcon.
			partialPaths = StorageProvider.getUnmountedStorages(getApplicationContext(), true);
		}
		if (folder == null) {
			// top-level storage volumes
			final String[] storagePaths = StorageProvider.getStorages(this, false);
			node.clearChildren(null);
			for (String storagePath: DataUtils.removeRedundantPrefixes(storagePaths)) {
				String lcPath = DataUtils.withTrailingSlash(storagePath).toLowerCase(Locale.ROOT);
				// Only storages kept above get a node. Each is scanned with expandLevel 1, so its
				// children and grandchildren show at once and grandchildren with subfolders get a
				// load-more placeholder.
				if (selectedPaths.contains(lcPath)) {
					// Selectable storage volume
					int id = idCounter++;
					FolderInfo folderInfo = new FolderInfo(id, AppUtils.resolveVolumeName(this, storagePath));
					folderInfo.level = 0;
					folderInfo.fullPath = storagePath;

					applyFolderIcon(lcPath, id, folderInfo);
					node.addFolder(folderInfo, folder, storagePath);

					scanFoldersCore(task, scanner, storagePath, 1, node, 1, false, folderInfo);
				}
			}
		} else if (folder.notLoaded) {
			// A collapsed folder should hold exactly one loading placeholder. It is recorded in
			// node.existingFolder, and any other shape is only logged.
			final List<FolderInfo> children = treeManager.getChildren(folder);

			if (children.size() == 1) {
				final FolderInfo loadMoreNode = children.get(0);
				if (loadMoreNode.loadingPlaceholder) {
					if (node.existingFolder == null) {
						node.existingFolder = loadMoreNode;
					} else {
						Log.e("BaseFoldersTreeSelectionActivity", "", new Exception());
					}
				} else {
					Log.e("MusicFoldersActivity", "bad child to remove=" + loadMoreNode);
				}
			} else {
				Log.e("MusicFoldersActivity", "wrong num. of children=" + children.size() + " in folderId="
				+ folder, new Exception());
			}
			node.clearChildren(folder);
			// animate is true so the new rows get a just-expanded timestamp; insertAfter marks
			// where they go.
			scanFoldersCore(task, scanner, folder.fullPath, folder.level + 1, node, 1, true, folder);

			if (node.insertAfter == null) {
				node.insertAfter = folder;
			} else {
				Log.e("BaseFoldersTreeSelectionActivity", "", new Exception());
			}
		} else {
			Log.e("MusicFoldersActivity", "already loaded folderId=" + folder, new Exception());
		}

		// Logs the elapsed milliseconds of this load at error level.
		Log.e("MusicFoldersActivity", "scanFolders in=" + (System.currentTimeMillis() - t));
	}

	private void scanFoldersCore(FolderLoadTask task, FolderScanner scanner, String folderFullPath,
	int level, FolderNode node, int expandLevel, final boolean animate, FolderInfo parent) {
		if (task.isCancelled()) return;

		scanner.stopRequested = false;
		scanner.folderPaths.clear();

		try {
			scanner.scan(folderFullPath);
			// A scan that works leaves the parent unselectable. UriNotFoundException marks it
			// selectable, which onFolderChecked acts on, and stops here.
			parent.selectable = false;
		} catch (SafDirScanner.UriNotFoundException e) {
			Log.e("MusicFoldersActivity", "scanFoldersCore disallowed path=" + folderFullPath);
			parent.selectable = true;
			return;
		}

		if (scanner.folderPaths.size() > 0) {
			String[] paths = (String[])(scanner.folderPaths.toArray(
			new String[scanner.folderPaths.size()]));
			// Case-insensitive order, so "apple" comes before "Banana".
			Arrays.sort(paths, String.CASE_INSENSITIVE_ORDER);

			for (String path: paths) {
				if (task.isCancelled()) return;

				int id;
				String lcPath = DataUtils.withTrailingSlash(path.toLowerCase(Locale.ROOT));

				id = idCounter++;
				String lastSegment = DataUtils.getLastSegment(path);
				FolderInfo folderInfo = new FolderInfo(id, lastSegment);
				folderInfo.level = level;

				applyFolderIcon(lcPath, id, folderInfo);
				if (animate) {
					folderInfo.justExpandedTime = AnimationUtils.currentAnimationTimeMillis();
				}
				node.addFolder(folderInfo, parent, path);

				// expandLevel counts the levels still to expand; at 0 a child is only probed for
				// subfolders.
				if (expandLevel - 1 >= 0) {
					scanFoldersCore(task, scanner, path, level + 1, node, expandLevel - 1, animate,
					folderInfo);
				} else {
					// Show just a single level of folders and add 'Load more...' node if subfolders
					// are present
					final int level2 = level + 1;
					// The probe sets stopRequested so endDirectory returns false; all that matters
					// is whether folderPaths ends up non-empty. The next scanFoldersCore call
					// clears the flag.
					scanner.stopRequested = true;
					scanner.folderPaths.clear();
					scanner.scan(path);

					if (scanner.folderPaths.size() > 0) {
						addLoadMoreNode(folderInfo, path, level2, node, lcPath);
					}
				}
			}
		}
	}

	/**
	 * Marks the folder as not loaded, keeps its full path for later expansion, and adds a
	 * placeholder child one level deeper.
	 */
	private void addLoadMoreNode(FolderInfo folderNode, String path, int level, FolderNode node,
	String lcPath) {
		folderNode.notLoaded = true;
		folderNode.fullPath = path;
		// Add a "Load more" node
		int id = idCounter++;

		FolderInfo nodeInfo = new FolderInfo(id, null);
		nodeInfo.loadingPlaceholder = true;
		nodeInfo.level = level;

		// The placeholder flags checked children when a checked path starts with lcPath. Because
		// of the trailing slash, "/mnt/x/music/" matches "/mnt/x/music/rock" but not
		// "/mnt/x/musicbox".
		synchronized (checkedPaths) {
			for (String knownPath : (HashSet<String>) checkedPaths) {
				if (knownPath.startsWith(lcPath)) {
					nodeInfo.checkedSubChildren = 1;
					break;
				}
			}
		}
		node.addFolder(nodeInfo, folderNode, path);
	}

	/**
	 * @param lcPath the lower-cased folder path for which the folder icon is to be set
	 */
	private void applyFolderIcon(String lcPath, int id, FolderInfo folder) {
		// Selected beats partial; ids of selected folders go into pendingFolderIds when that list
		// exists. Folders in neither set keep their default icon.
		if (selectedPaths.contains(lcPath)) {
			if (pendingFolderIds != null) {
				pendingFolderIds.add(id);
			}
			if (rootPaths.contains(lcPath)) {
				folder.iconRes = selectedRootIconId;
			} else {
				folder.iconRes = selectedIconId;
			}
		} else if (partialPaths.contains(lcPath)) {
			if (rootPaths.contains(lcPath)) {
				folder.iconRes = partialRootIconId;
			} else {
				folder.iconRes = partialIconId;
			}
			hasPartialFolders = true;
		}
	}

	/**
	 * Displays a dialog indicating that the user did not select anything.
	 */
	private void showEmptySelectionDialog() {
		new AlertDialogWrapper.Builder(this)
		.setTitle(R.string.whoops)
		.setMessage(R.string.select_a_folder)
		.setPositiveButton(R.string.close, null)
		.show();
	}

	@Override public final void onFolderChecked(FolderInfo folder) {
		super.onFolderChecked(folder);

		// selectable is true only after the scan of that path failed with UriNotFoundException;
		// checking such a folder posts a snackbar with the volume name and collapses the dialog.
		if (folder.selectable) {
			String volumeDescription = SafUtils.getVolumeDescription(MusicFoldersActivity.this,
			folder.fullPath);
			// Uses the full path when there is no volume description.
			if ((volumeDescription == null)) volumeDescription = folder.fullPath;
			MessageBus.MessageBusHelper.getBus(this, R.id.root_activity_messagebus_id)
			.postAsync(R.id.msg_show_snackbar, 0, 0,
			new String[] {volumeDescription, getString(R.string.added_storage)});

			collapseDialog();
		}
	}
}
