/*
 * Shows a storage and folder tree in a dialog so the user can choose music folders and, where the
 * platform has scoped storage, grant folder access through the system picker. Attaching wires the
 * buttons, subscribes to the app and GUI buses and starts a full load. Each load runs on
 * IoExecutors.executor with its own snapshot of selectedFolders, and is tracked in loadTask (whole
 * tree) or loadTasks (one node) so that cancelLoads can flag it cancelled. Picker results come
 * back as bus messages and are checked against the clicked item or provider mode and against
 * persisted grants. Accepted results are merged into the stored folders and the tree is reloaded,
 * and foldersChanged makes detaching start a scan unless the primary button already started one.
 */
package com.lanvobex.audioplayer.widget.musicfolders;

import common.AppState;
import common.PlatformFlags;
import common.ActivityUtils;
import common.ErrorLog;
import common.FolderCache;
import common.FolderStore;
import common.IconSet;
import common.IoExecutors;
import common.LeafNode;
import common.LoadTask;
import common.PathUtils;
import common.PhaseRunnable;
import common.ProviderFlags;
import common.ScanLauncher;
import common.SearchAnimationRunnable;
import common.StorageAccessRequest;
import common.StorageHelper;
import common.ToastHelper;
import common.TreeAdapter;
import common.TreeEntry;
import common.TreeException;
import common.TreeManager;
import common.TreeNode;
import common.WeakRefStack;
import common.DialogClickListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.app.ActivityResult;
import com.lanvobex.widget.app.PseudoAlertDialog;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.FastLayout;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import pl.polidea.treeview.TreeViewList;

public class MusicFoldersLayout extends FastLayout implements View.OnClickListener, MsgBusSubscriber {

	private static final String TAG = "MusicFoldersLayout";
	/**
	 * True on API 29 and above, and onAttachedToWindow uses it to choose which button saves and
	 * which adds storage.
	 */
	public static final boolean scopedStorageSupported = Build.VERSION.SDK_INT >= 29;

	public TreeManager treeManager;
	public FastButton primaryButton;
	public TreeViewList treeView;
	public FastButton cancelButton;
	/**
	 * Main-looper handler, so runnables posted from refreshTree run on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Task of the current full reload, or null; while it is set, loadChildren refuses per-node
	 * loads.
	 */
	public LoadTask loadTask;
	/**
	 * Shared counter handed to every LoadTask that loadChildren creates.
	 */
	public final AtomicInteger loadCounter = new AtomicInteger(1);

	/**
	 * Raw map from TreeNode to its in-flight LoadTask, so a second load request for the same node
	 * is dropped.
	 */
	public final HashMap loadTasks = new HashMap();
	/**
	 * Case-insensitive ordering makes "Music" and "music" one entry; loadChildren clones it for
	 * every load.
	 */
	public final TreeSet<String> selectedFolders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	public final FolderCache folderCache = new FolderCache();
	public final IconSet iconSet = new IconSet();
	public MsgBus appBus = MsgBus.NONE;
	public MsgBus guiBus = MsgBus.NONE;
	public FastButton addStorageButton;
	/**
	 * Set after an accepted picker result so that detaching starts a scan; the primary button
	 * clears it when it starts the scan itself.
	 */
	public boolean foldersChanged;

	/**
	 * One-shot flag that onWindowFocusChanged consumes to reload once focus returns.
	 */
	public boolean reloadOnFocus;

	/**
	 * Path of the tree item that asked for access, used to check the returned URI; cleared after
	 * each result and on add-storage clicks.
	 */
	public String clickedItemPath;
	/**
	 * Set by the add-storage button; in this mode, document URIs are rejected unless
	 * ProviderFlags.ALLOW_ALL.
	 */
	public boolean providerPermissionSelectionMode;
	public boolean hasPendingSelection;
	/**
	 * Only the first add-storage click sends a request with title, button and hint texts; later
	 * clicks pass nulls.
	 */
	public boolean addStorageDialogShown;


	public MusicFoldersLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public MusicFoldersLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();

		BaseDialogActivity a = getBaseActivity();
		a.setAsLastStartedNonTempActivity();
		View rootView = getRootView();

		treeView = (TreeViewList)findViewById(R.id.mainTreeView);

		FastLayout buttonsLayout = (FastLayout)rootView.findViewById(R.id.buttons_layout);

		FastButton button1 = (FastButton)buttonsLayout.findViewById(R.id.button1);
		button1.setOnClickListener(this);
		FastButton button2 = (FastButton)buttonsLayout.findViewById(R.id.button2);
		button2.setOnClickListener(this);
		FastButton button3 = (FastButton)buttonsLayout.findViewById(R.id.button3);
		button3.setOnClickListener(this);
		TextView hint = (TextView)findViewById(R.id.hint);

		this.cancelButton = button2;
		// With scoped storage, button1 adds storage, button3 saves and scans, and cancel is
		// hidden; otherwise button1 is the primary button, button3 adds storage, and cancel is
		// kept.
		if(scopedStorageSupported) {
			button1.setTextResource(R.string.add_folder_or_storage);
			button3.setTextResource(R.string.save_and_scan);

			this.primaryButton = button3;
			this.addStorageButton = button1;

			hint.setVisibility(View.GONE);
			a.hideButton(cancelButton.getId());

		} else {
			hint.setText(getLocalizedString(R.string.music_folders_add_hint));
			hint.setVisibility(View.VISIBLE);
			button1.setTextResource(R.string.select_folders);

			this.primaryButton = button1;
			this.addStorageButton = button3;

			cancelButton.setTextResource(R.string.cancel);
		}
		addStorageButton.setContentDescription(getLocalizedString(R.string.add_folder_or_storage));

		((TextView)findViewById(R.id.no_folders)).setText(R.string.pref_storages_not_available);

		iconSet.storageIcon = R.drawable.storage_tinted;
		iconSet.sdcardIcon = R.drawable.sdcard_tinted;
		iconSet.usbIcon = R.drawable.usb_24dp_tinted;
		iconSet.folderIcon = R.drawable.folder_24dp_tinted;

		// Both subscriptions deliver picker results and permission failures to onBusMsg, and
		// onDetachedFromWindow must undo them.
		appBus = MsgBusHelper.fromContextOrThrow(a, R.id.bus_app);
		appBus.subscribe(this);

		guiBus = MsgBusHelper.fromContextOrThrow(a, R.id.bus_gui);
		guiBus.subscribe(this);

		// reloadFolders disables primaryButton and addStorageButton, so it has to run after they
		// are assigned above.
		reloadFolders();

		DialogBehavior.requireBehavior(a).setTitleRes(R.string.loading);
	}

	@Override
	public final void onDetachedFromWindow() {
		// Flags in-flight loads as cancelled before the buses are dropped and the cache is closed.
		cancelLoads();
		if(appBus != MsgBus.NONE) {
			appBus.unsubscribe(this);
			appBus = MsgBus.NONE;
		}
		if(guiBus != MsgBus.NONE) {
			guiBus.unsubscribe(this);
			guiBus = MsgBus.NONE;
		}

		// Starts the scan that an accepted picker result left pending, because the primary button
		// was never used to start it.
		if(foldersChanged) {
			foldersChanged = false;
			ScanLauncher.startScan(getContext(), "folders selected", false, false, false, false, false, false, false, true);
		}
		folderCache.close();

		super.onDetachedFromWindow();
	}

	public final void reloadFolders() {
		Context context = getContext();

		// Stored folders are added to the set and nothing is cleared, so selections already made
		// in this session survive a reload.
		for(String folder : (String[])FolderStore.instance.getFolders(context).folders) {
			selectedFolders.add(folder);
		}

		// refreshCounter is bumped before loads are cancelled and a fresh TreeManager is built;
		// the null node asks loadChildren for a full reload.
		StorageHelper.refreshCounter ++;
		cancelLoads();

		primaryButton.setEnabled(false);
		addStorageButton.setEnabled(false);

		DialogBehavior.requireBehavior(getContext()).setLoading(true);

		treeManager = new TreeManager();
		treeManager.autoExpand = false;
		loadChildren(null);
	}

	public final void refreshTree() {
		View mainTreeView = this.treeView;
		// Add-storage is enabled again even when nothing was found, so the user can still grant
		// access to a storage.
		addStorageButton.setEnabled(true);

		// The tree is shown only when the manager has at least one root; otherwise the no_folders
		// text appears and saving stays disabled.
		boolean dataExists = false;
		if(treeManager != null && mainTreeView != null) {
			if(treeManager.getRoots().size() > 0) {
				dataExists = true;
			}
		}

		if(dataExists) {
			TreeAdapter treeAdapter = new TreeAdapter(getContext(), treeManager, this);
			treeView.setAdapter(treeAdapter);
			treeView.K = true;
			treeView.В();
			treeView.y.В.x();
			treeView.setEnabled(true);
			primaryButton.setEnabled(true);
		} else {

			if(mainTreeView != null) {
				mainTreeView.setEnabled(false);
			}

			findViewById(R.id.no_folders).setVisibility(View.VISIBLE);
			primaryButton.setEnabled(false);
		}

		// PhaseRunnable is posted to run on the main thread 102 ms after the tree state is
		// applied.
		Runnable removeProgress = new PhaseRunnable(19, this);
		handler.postDelayed(removeProgress, 102);
	}

	public final void loadChildren(final TreeNode node) {
		// The task is created before the checks below and is simply dropped when a check returns
		// early.
		LoadTask lt = new LoadTask(getContext().getApplicationContext(), loadCounter, iconSet);
		// A non-null node is a per-node load tracked in loadTasks; null is a full reload tracked
		// in loadTask.
		if(node != null) {
			if(loadTasks.containsKey(node)) {
				return; // Already in progress
			}
			if(node.loading || loadTask != null) {
				return; // Node is already loading or a full reload is in progress
			}
			node.loading = true;
			if(treeManager != null) {
				// Notifies the manager so the tree can redraw the node with its new loading flag.
				treeManager.notifyChanged();
			}
			loadTasks.put(node, lt);
		} else {
			loadTask = lt;
		}

		TreeSet<String> folders;
		// The background runnable gets its own copy, so the UI thread can keep editing
		// selectedFolders while it runs.
		folders = (TreeSet<String>)selectedFolders.clone();

		IoExecutors.executor.execute(new SearchAnimationRunnable(this, lt, folders, node, 2));
	}

	public final void cancelLoads() {
		// Only sets cancelled flags and forgets the tasks; the tree stays disabled until
		// refreshTree enables it again.
		View mainTreeView = this.treeView;
		if(mainTreeView != null) {
			mainTreeView.setEnabled(false);
		}

		LoadTask lt = loadTask;
		if(lt != null) {
			lt.cancelled = true;
			loadTask = null;
		}
		for(TreeNode folderNode : (Set<TreeNode>)loadTasks.keySet()) {
			LoadTask task = (LoadTask)loadTasks.get(folderNode);
			if(task != null) {
				task.cancelled = true;
			}
		}
		loadTasks.clear();
	}

	@Override
	public final void onClick(View v) {
		if(v == primaryButton) {
			FolderCache.cancelled = false;

			// The selection is saved whole, in the set's case-insensitive order.
			String[] newFolders = selectedFolders.toArray(new String[selectedFolders.size()]);

			int result = FolderStore.saveFolders(getContext(), newFolders, false);
			// If result is 1 or a picker selection is pending, the scan starts and the dialog
			// closes; result 2 closes without a scan; any other result shows the dialog and keeps
			// the layout open.
			if(result != 1 && !hasPendingSelection) { // hasPendingSelection: a folder was already added via the system picker
				if(result == 2) {
					// Do nothing
				} else {
					new PseudoAlertDialog.Builder(getBaseActivity())
							.setTitle(R.string.pref_select_folders)
							.setMessage(R.string.no_folders_selected_message)
							.setPositiveButton(R.string.OK, null)
							.show();
					return;
				}
			} else {
				foldersChanged = false; // Prevent double triggering
				ScanLauncher.startScan(getContext(), "folders selected", false, false, false, false, false, false, false, true); // Folders changed - trigger background scanning
			}
			getBaseActivity().collapseDialog();
		} else if(v == cancelButton) {
			cancelLoads();
			getBaseActivity().collapseDialog();
		} else if(v == addStorageButton) {
			// Clearing the clicked path means the returned URI is judged in provider mode, not
			// against a tree item.
			clickedItemPath = null;
			providerPermissionSelectionMode = true; // Chose in provider dialog
			StorageAccessRequest req;
			if(!addStorageDialogShown) {
				addStorageDialogShown = true;
				req = new StorageAccessRequest(true, true, null,
						getLocalizedString(R.string.add_storage_provider),
						getLocalizedString(R.string.continue_),
						"",
						"",
						getLocalizedString(R.string.use_sidebar_in_system_dialog),
						true
				);
			} else {
				req = new StorageAccessRequest(true, true, null,
						null, null, "", null,
						null,
						true
				);
			}
			// 20002 is the request code that onBusMsg matches when the picker result arrives.
			getBaseActivity().ignoreNextActivityResultForPermission(20002);
			// The outcome comes back later as msg_activity_on_result or
			// msg_app_storage_perm_failed.
			MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_app_cmd).post(R.id.cmd_app_storage_perm_dialog, 0, 0, req);
		}
	}

	@Override
	public final void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
		if(msg == R.id.msg_app_storage_perm_failed) {
			// The failure dialog is shown only when PlatformFlags.enabled and legacy permissions
			// are not allowed; otherwise the failure is ignored silently.
			if(PlatformFlags.enabled && !AppState.current.legacyPermissionsAllowed) {
				BaseDialogActivity a = getBaseActivity();
				new PseudoAlertDialog.Builder(a)
						.setTitle(R.string.failed)
						.setMessage(getLocalizedString(R.string.saf_failed_comp_mode_msg) + "\n\n" + getLocalizedString(R.string.pref_summary_file_access_legacy_mode))
						.setNeutralButton(R.string.pref_file_access_legacy_mode, new DialogClickListener(a, 0))
						.setNegativeButton(R.string.close, null)
						.setPreferVerticalButtons(true)
						.setPositiveButton(R.string.get_support, new DialogClickListener(a, 1))
						.show();
			}
			return;
		}
		if(msg == R.id.msg_activity_on_result && obj instanceof ActivityResult) {
			ActivityResult result = (ActivityResult)obj;
			// Results meant for any other activity are ignored.
			if(result.activity == AUtils.findActivityOrNull(getContext())) {
				Intent data = result.data;
				int requestCode = result.request;
				int resultCode = result.result;

				String selectedUriPath = null;
				if(resultCode == Activity.RESULT_OK && requestCode == 20002 && data != null && data.getData() != null) {
					Uri treeUri = data.getData();

					Context context = getContext();

					String authority = treeUri.getAuthority();

					// Rejects a null authority or one found in blockedAuthorities, and the
					// external storage documents provider always passes; Arrays.binarySearch gives
					// correct answers only if blockedAuthorities is sorted.
					if(authority == null || (!"com.android.externalstorage.documents".equals(authority) && Arrays.binarySearch(StorageHelper.blockedAuthorities, authority) >= 0)) {
						Log.e(TAG, "onActivityResult IGNORE bad provider uri=" + treeUri);
						Context ctx = getContext();
						ToastHelper.show(ctx, 0, ctx.getString(R.string.invalid_storage), ctx.getString(R.string.use_sidebar_in_system_dialog_provider), 3000);
						return;
					}

					// The checks run only when the picker was opened from a tree item or from the
					// add-storage button.
					if(clickedItemPath != null || providerPermissionSelectionMode) {

						String authorityPath = null;
						if(clickedItemPath != null) {
							if(StorageHelper.isPath(clickedItemPath)) {
								// Takes the text between the first character and the first '/', so
								// "@prov/Music" gives "prov" and "@prov" gives "prov".
								int authorityEnd = clickedItemPath.indexOf('/');
								if(authorityEnd == -1) {
									authorityPath = clickedItemPath.substring(1);
								} else {
									authorityPath = clickedItemPath.substring(1, authorityEnd);
								}
							}
						}

						boolean validAuthority;
						// Checked in this order: a document URI in provider mode is rejected
						// unless ALLOW_ALL, no clicked item is accepted, an authority-style item
						// must match the URI authority, and a document URI must match the item's
						// volume id.
						if(StorageHelper.isDocumentUri(treeUri) && providerPermissionSelectionMode && !ProviderFlags.ALLOW_ALL) {
							validAuthority = false;
						} else if(clickedItemPath == null) {
							validAuthority = true;
						} else if(authorityPath != null) {
							validAuthority = authorityPath.equals(treeUri.getAuthority());
						} else if(StorageHelper.isDocumentUri(treeUri)) {
							// Compare the volume part of the document id ("volume:path") with the clicked item's volume
							String volumeId = null;
							String documentId = StorageHelper.getDocumentId(false, treeUri);
							if(documentId != null) {
								// For the document id "primary:Music", volumeId becomes "primary";
								// an id without ':' leaves it null.
								int volumeEnd = documentId.indexOf(':');
								if(volumeEnd != -1) {
									volumeId = documentId.substring(0, volumeEnd);
								}
							}
							validAuthority = TUtils.isEqual(volumeId, PathUtils.getVolumeId(clickedItemPath));
						} else {
							validAuthority = false;
						}

						if(!validAuthority) {
							Log.e(TAG, "onActivityResult IGNORE bad authority provider uri=" + treeUri + " vs clickedItemPath=" + clickedItemPath + " mProviderPermissionSelectionMode=" + providerPermissionSelectionMode);
							Context ctx = getContext();
							// The toast hint depends on whether the request came from provider
							// mode or from a tree item.
							int resId = providerPermissionSelectionMode ? R.string.use_sidebar_in_system_dialog_provider : R.string.use_sidebar_in_system_dialog;
							ToastHelper.show(ctx, 0, ctx.getString(R.string.invalid_storage), ctx.getString(resId), 3000);
							return;
						}
					}

					selectedUriPath = StorageHelper.getUriPath(treeUri);

					// Only absolute paths are compared with the existing persisted grants.
					if(StorageHelper.isAbsolutePath(selectedUriPath)) {
						String probePath = PathUtils.getParentDir(selectedUriPath);

						for(UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
							Uri permUri = permission.getUri();
							if(permUri == null || !StorageHelper.isDocumentUri(permUri)) {
								continue;
							}
							String oldPermissionPath = StorageHelper.getUriPath(permUri);
							if(TUtils.isEmpty(oldPermissionPath)) {
								continue;
							}
							oldPermissionPath = PathUtils.getParentDir(oldPermissionPath);
							// Case-sensitive prefix test: a probePath that starts with an existing
							// grant's parent directory is refused with a toast.
							if(probePath.regionMatches(false, 0, oldPermissionPath, 0, oldPermissionPath.length())) {
								Log.e(TAG, ErrorLog.buildMessage("onActivityResult IGNORED as probePath=", probePath, " oldPermissionPath=", oldPermissionPath, " uri=").append(treeUri).append(" permUri=").append(permUri).toString());
								Context ctx = getContext();
								ToastHelper.show(ctx, 0, ctx.getString(R.string.selected_folder_exists_in_hier), null, 5000);
								return;
							}
						}
					}
				}

				// Also runs when the intent has no data URI, but then selectedUriPath stays null
				// and only the pending flag and permission handling apply.
				if(resultCode == Activity.RESULT_OK && requestCode == 20002 && data != null) {
					hasPendingSelection = true;

					if(selectedUriPath != null) {
						WeakRefStack newFolders = new WeakRefStack(String.class);
						String[] musicSubfolders = new String[] {"Music", "Download", "Podcasts", "Playlists"};

						String[] folderSegments = selectedUriPath.split("/");
						// A path with no '/' counts as authority-like; if its parent directory is
						// not a path, the four music subfolders under it are added instead of the
						// whole root.
						boolean folderLooksLikeAuthority = folderSegments.length == 1;

						String probePath = PathUtils.getParentDir(selectedUriPath);
						if(!folderLooksLikeAuthority || StorageHelper.isPath(probePath)) {
							newFolders.push(probePath);
						} else {
							int l = musicSubfolders.length;
							for(int i = 0; i < l; i++) {
								String subFolder = musicSubfolders[i];
								newFolders.push(probePath + subFolder);
							}
						}

						// Keep stored folders outside probePath, drop the ones under it from the selection
						if(newFolders.size > 0) {
							int l;
							Context context = getContext();
							String[] folderPaths = (String[])FolderStore.instance.getFolders(context).folders;
							for(int i = 0, folderPathsLength = folderPaths.length; i < folderPathsLength; i++) {
								String folderPath = folderPaths[i];
								l = folderPath.length();
								// Stored folders that probePath starts with, case-sensitively, are
								// dropped from the selection and not saved again; e.g. with
								// probePath "/s/Music/Rock", "/s/Music" is dropped and "/s/Books"
								// is kept.
								if(!probePath.regionMatches(false, 0, folderPath, 0, l)) { // probePath does not start with folderPath
									newFolders.push(folderPath);
								} else {
									synchronized(selectedFolders) {
										selectedFolders.remove(folderPath);
									}
								}
							}

							// The array gets the component type of items (created with
							// String.class), so the cast to String[] holds, and its length is
							// size, so unused slots are not copied.
							Object[] newFolderPaths = (Object[])Array.newInstance(newFolders.items.getClass().getComponentType(), newFolders.size);
							System.arraycopy(newFolders.items, 0, newFolderPaths, 0, newFolders.size);
							FolderStore.saveFolders(getContext(), (String[])newFolderPaths, true);
						}
					}

					getBaseActivity().handleOnActivityResultForPermission(requestCode, resultCode, data, true);

					// The tree is reloaded so the new storage shows up; the scan waits for detach
					// or the primary button.
					foldersChanged = true;
					reloadFolders();

				} else if(requestCode == 20002) {
					getBaseActivity().handleOnActivityResultForPermission(requestCode, resultCode, data, true);
				}
				clickedItemPath = null;
			}
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// Reloads once when the window gains focus and reloadOnFocus is set.
		if(hasWindowFocus && reloadOnFocus) {
			reloadOnFocus = false;
			reloadFolders();
		}
	}

	public final String getLocalizedString(int id) {
		return getContext().getString(id);
	}

	public final BaseDialogActivity getBaseActivity() {
		return (BaseDialogActivity)AUtils.requireContextOfClass(getContext(), BaseDialogActivity.class);
	}

	/**
	 * Skips the folder if it equals an entry ignoring case or if isParentPath(folder, entry)
	 * holds, and removes entries for which isParentPath(entry, folder) holds; removals made before
	 * an early return stay.
	 */
	public final void addFolder(String folder) {
		String newParent = folder;
		for(Iterator<String> iterator = selectedFolders.iterator(); iterator.hasNext(); ) {
			String existingParent = iterator.next();
			if(newParent.equalsIgnoreCase(existingParent)) {
				return; // Already exists
			} else if(ActivityUtils.isParentPath(newParent, existingParent)) {
				return;
			} else if(ActivityUtils.isParentPath(existingParent, newParent)) {
				iterator.remove();
			}
		}
		selectedFolders.add(folder);
	}

	/** Sets the selected state on the node and its loaded children, clearing their childrenLoaded flag */
	public final void setSubtreeSelected(TreeNode node, boolean selected) {
		node.selected = selected;
		node.childrenLoaded = false;

		if(treeManager != null) {
			try {
				Iterator iterator = treeManager.getNode(node).children.iterator();
				while(iterator.hasNext()) {
					// The tree manager returns the node's loaded children; each one gets the same
					// flags and is then handled recursively.
					TreeNode child = (TreeNode)((TreeEntry)iterator.next()).node;

					// A leaf child stops this level, so siblings after it are left unchanged, but
					// callers higher up carry on with their own loops.
					if(child instanceof LeafNode) {
						return;
					}
					child.childrenLoaded = false;
					child.selected = selected;
					setSubtreeSelected(child, selected);
				}
			} catch(TreeException e) {
				// A TreeException is logged and ends only this level of the recursion.
				Log.e(TAG, "", e);
				return;
			}
		}
	}

	public final void removeFoldersUnder(String path) {
		for(Iterator<String> iterator = selectedFolders.iterator(); iterator.hasNext(); ) {
			String folderPath = iterator.next();
			// Case-sensitive prefix test, so both "/s/Music" and "/s/Music/Rock" are removed when
			// path is "/s/Music".
			if(folderPath.regionMatches(false, 0, path, 0, path.length())) {
				iterator.remove();
			}
		}

		String[] nodes = selectedFolders.toArray(new String[selectedFolders.size()]);
		// Saves the whole remaining selection, not just the removals.
		FolderStore.saveFolders(getContext(), nodes, true);
	}
}
