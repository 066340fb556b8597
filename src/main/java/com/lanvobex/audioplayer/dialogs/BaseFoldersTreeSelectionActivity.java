/*
 * Shows a folder tree with check boxes in a dialog, loads folders on background tasks and hands
 * the chosen folder paths to a subclass. onCreate either restores the tree, the checked paths and
 * the counter from saved state, or starts a scan of the top level. Subclasses supply the starting
 * checked paths and loadSubFolders, which fills a FolderNode. FolderLoadTask runs that scan off
 * the UI thread, then applies the result to the shared FolderTree. loadingTasks maps each folder
 * being loaded to its task, so a folder is not loaded twice at once, and every task can be
 * cancelled on save, cancel or destroy. setFolderChecked keeps checkedPaths and the per-folder
 * checkedSubChildren counts in step.
 */
package com.lanvobex.audioplayer.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import pl.polidea.treeview.TreeViewList;

import unnamed.DataUtils;
import unnamed.FolderTree;
import unnamed.FolderTreeAdapter;
import unnamed.TreeException;
import unnamed.TreeNode;
import unnamed.TreeUpdater;

public abstract class BaseFoldersTreeSelectionActivity extends BaseDialogActivity implements View.OnClickListener {
  protected TreeViewList treeView;
  protected FolderTreeAdapter adapter;
  /**
   * Only saved and restored together with the tree.
   */
  protected int idCounter;
  /**
   * Lowercased, slash-terminated paths of checked folders; scan threads read them too, so access
   * is synchronized on the set itself.
   */
  protected HashSet checkedPaths;
  /**
   * Set by initTreeView; until then state is not saved, and the first finished scan builds the
   * view.
   */
  protected boolean treeReady = false;
  /** Folder ids re-inserted into the tree when the first scan completes */
  protected ArrayList pendingFolderIds = new ArrayList();

  /** Initialized before TreeView construction */
  protected FolderTree treeManager;

  /** Running load tasks, keyed by folder */
  public HashMap loadingTasks = new HashMap<>();

  /** Key of the initial root scan task */
  private FolderTreeAdapter.FolderInfo rootFolder = new FolderTreeAdapter.FolderInfo(-1, null);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Subscribed so the save message reaches onBusMsg; undone in onDestroy.
    msgBus.subscribe(this);

    treeView = (TreeViewList) findViewById(R.id.tree_list);

    View accept = findViewById(R.id.accept);
    // Accept stays disabled until initTreeView finds a non-empty tree.
    accept.setEnabled(false);

    // Restoring needs the tree saved under mManager; without it a fresh top-level scan starts.
    if (savedInstanceState != null && savedInstanceState.getSerializable("mManager") != null) {
      checkedPaths = (HashSet) savedInstanceState.getSerializable("mCheckedFoldersPathsLowerCase");
      treeManager = (FolderTree) savedInstanceState.getSerializable("mManager");
      idCounter = savedInstanceState.getInt("mIdCounter");

      initTreeView();
    }
    else {
      treeManager = new FolderTree();
      treeManager.useTree = false;

      checkedPaths = getInitialCheckedPaths();

      // The root key guards against a second top-level scan; a duplicate throws.
      if (loadingTasks.containsKey(rootFolder)) {
        throw new RuntimeException();
      }

      final FolderLoadTask task = new FolderLoadTask();
      // An empty array makes scanFolders use a null folder, so the FolderNode adds nodes straight
      // into the tree (useTree true).
      task.execute(new FolderTreeAdapter.FolderInfo[0]);
      loadingTasks.put(rootFolder, task);
    }

    accept.setOnClickListener(this);
    findViewById(R.id.cancel).setOnClickListener(this);
  }

  @SuppressLint("SdCardPath")
  protected abstract HashSet getInitialCheckedPaths();

  @Override
  public void onBusMsg(final MsgBus bus, final int wh, final int arg1, final int arg2, final Object obj) {
    // Running loads are cancelled before serializing. Their folders are reset and removed from the
    // tree, so no half-loaded folder is saved. The state is saved while msg_activity_on_save is handled.
    if (wh == R.id.msg_activity_on_save && obj == this && treeReady) {
      final Bundle outState = getInOutSaveState();
      cancelLoadingTasks();

      outState.putSerializable("mManager", treeManager);
      outState.putSerializable("mCheckedFoldersPathsLowerCase", checkedPaths);
      outState.putInt("mIdCounter", idCounter);
    }
    // Every message goes on to the base class, whether or not state was saved.
    super.onBusMsg(bus, wh, arg1, arg2, obj);
  }

  /**
   * Hides the spinner, then shows either the tree with Accept enabled or the empty view with
   * Accept hidden when the tree has no nodes.
   */
  protected void initTreeView() {
    findViewById(R.id.loading_progress).setVisibility(View.GONE);

    if (treeManager.size() > 0) {
      adapter = new FolderTreeAdapter(this, treeManager);
      treeView.setAdapter(adapter);
      treeView.setCollapsible(true);

      findViewById(R.id.accept).setEnabled(true);

      treeView.setVisibility(View.VISIBLE);
    }
    else {
      treeView.setVisibility(View.GONE);
      findViewById(R.id.no_tracks).setVisibility(View.VISIBLE);
      findViewById(R.id.accept).setVisibility(View.GONE);
    }

    treeReady = true;
  }

  @Override
  public void onDestroy() {
    msgBus.unsubscribe(this);
    cancelLoadingTasks();
    super.onDestroy();
  }

  /**
   * cancel(false) lets a running scan finish, but AsyncTask then skips onPostExecute. Each folder
   * is reset to not loaded, so a later expand can request it again. The root key is skipped when
   * nodes are removed.
   */
  private void cancelLoadingTasks() {
    for (final FolderTreeAdapter.FolderInfo folder : (Set<FolderTreeAdapter.FolderInfo>) loadingTasks.keySet()) {
      final FolderLoadTask task = (FolderLoadTask) loadingTasks.get(folder);
      if (task != null) {
        task.cancel(false);
      }
      folder.expandRequested = false;
      folder.notLoaded = true;
      if (folder != rootFolder) {
        treeManager.removeNode(folder);
      }
    }
    // Cleared after the loop, since the key set cannot change while it is being iterated.
    loadingTasks.clear();
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Returns null for selectable folders. Otherwise it walks up the parents, prepending each label
   * with a leading slash, until a folder with a fullPath supplies the start. Example: label "Live"
   * under a parent whose fullPath is "/sdcard/Music" gives "/Live", then "/sdcard/Music/Live",
   * then "/sdcard/Music/Live/".
   */
  private String getFolderPath(FolderTreeAdapter.FolderInfo folder) {
    // Builds the path from the labels up to the first folder with a full path
    if (!folder.selectable) {
      final StringBuilder sb = new StringBuilder(256);

      for (; ; ) {
        if (TextUtils.isEmpty(folder.fullPath)) {
          sb.insert(0, folder.label);
          if (!folder.label.startsWith("/")) {
            sb.insert(0, '/');
          }
          FolderTreeAdapter.FolderInfo parent = (FolderTreeAdapter.FolderInfo) treeManager.getParent(folder);
          if (parent != null) {
            folder = parent;
          }
          else {
            break;
          }
        }
        else {
          sb.insert(0, folder.fullPath);
          break;
        }
      }
      if (sb.length() > 0) {
        // Ensures the returned path ends with a slash.
        if (sb.charAt(sb.length() - 1) != '/') {
          sb.append('/');
        }
        return sb.toString();
      }
    }
    return null;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.accept:
        setResult(Activity.RESULT_OK);
        final ArrayList<String> tmp = new ArrayList<>();

        // Only the top-most checked folders are collected, because a checked parent's path already
        // covers its checked children.
        for (final FolderTreeAdapter.FolderInfo folder : (Set<FolderTreeAdapter.FolderInfo>) treeManager.nodes.keySet()) {
          final FolderTreeAdapter.FolderInfo parent = (FolderTreeAdapter.FolderInfo) treeManager.getParent(folder);
          if (folder.checked && (parent == null || !parent.checked)) {
            final String path = getFolderPath(folder);
            if (path != null) {
              tmp.add(path);
            }
          }
        }
        // The dialog closes only if the subclass accepts the paths; the default always does.
        if (acceptSelection(tmp.toArray(new String[0]))) {
          collapseDialog();
        }
        break;

      case R.id.cancel:
        cancelAndFinish();
        break;
    }
  }

  private void cancelAndFinish() {
    cancelLoadingTasks();
    setResult(Activity.RESULT_CANCELED);
    collapseDialog();
  }

  /**
   * Back acts like Cancel: tasks stop and RESULT_CANCELED is set before the base handling runs.
   */
  @Override
  public final void onDialogBack() {
    cancelAndFinish();
    super.onDialogBack();
  }

  /**
   * Called after a finished scan has been applied to the tree. The default does nothing.
   */
  protected void onTreeUpdated() {
  }

  /**
   * Gets the top-most checked paths; returning false keeps the dialog open.
   */
  protected boolean acceptSelection(String[] paths) {
    return true;
  }

  public void onFolderChecked(FolderTreeAdapter.FolderInfo folder) {
  }

  /**
   * Updates both the checkedPaths set and the tree's flags and counts. The set changes only when
   * no checked parent already covers the folder.
   */
  public final void setFolderChecked(FolderTreeAdapter.FolderInfo folder, boolean check) {
    final FolderTree tree = treeManager;
    FolderTreeAdapter.FolderInfo parent = (FolderTreeAdapter.FolderInfo) treeManager.getParent(folder);

    if (parent == null || !parent.checked) {
      final String path = getFolderPath(folder);
      if (path != null) {
        // Lowercased with Locale.ROOT, as containsCheckedPath does, so matches ignore case.
        final String lowPath = DataUtils.withTrailingSlash(path.toLowerCase(Locale.ROOT));

        synchronized (checkedPaths) {
          // Drop all checked sub-paths of this folder
          for (final Iterator iter = checkedPaths.iterator(); iter.hasNext(); ) {
            String checkedPath = (String) iter.next();
            // A path equal to lowPath matches too; e.g. lowPath "/music/" removes both "/music/"
            // and "/music/rock/".
            if (checkedPath.startsWith(lowPath)) {
              iter.remove();
            }
          }
          if (check) {
            checkedPaths.add(lowPath);
          }
          else {
            checkedPaths.remove(lowPath);
          }
        }
      }
    }

    // Nothing changes when the folder already has the requested state.
    if (check != folder.checked) {
      if (check) {
        folder.checked = true;
        final int subChildren = folder.checkedSubChildren;
        // The increment is the folder itself plus the change in its checked descendants; e.g. with
        // 2 already counted and 5 after checking the subtree, 5 - 2 + 1 = 4 is added to each
        // ancestor.
        int increment = setSubtreeChecked(folder, true) - subChildren + 1;
        while (parent != null) {
          parent.checkedSubChildren += increment;
          parent = (FolderTreeAdapter.FolderInfo) tree.getParent(parent);
        }
      }
      else {
        folder.checked = false;
        // The folder itself plus its old descendant count are subtracted from each ancestor.
        int subChildren = folder.checkedSubChildren + 1;
        setSubtreeChecked(folder, false);

        while (parent != null) {
          parent.checkedSubChildren -= subChildren;

          // A checked ancestor is unchecked, since one of its descendants no longer is; it then
          // adds one to the amount taken off those above it.
          if (parent.checked) {
            parent.checked = false;
            subChildren++;
          }
          // Counts are clamped at zero, and the mismatch is logged with a stack trace.
          if (parent.checkedSubChildren < 0) {
            parent.checkedSubChildren = 0;
            Log.e("BaseFoldersTreeSelectionActivity", "", new Exception());
          }
          parent = (FolderTreeAdapter.FolderInfo) tree.getParent(parent);
        }
      }
    }
  }

  /**
   * Recursively sets the state on non-selectable descendants and rebuilds
   * folder.checkedSubChildren from them, returning it. A selectable child is left unchanged; it
   * instead sets the count to 1 when checking or 0 when unchecking, replacing what had been summed
   * so far.
   */
  private int setSubtreeChecked(FolderTreeAdapter.FolderInfo folder, boolean check) {
    final FolderTree tree = treeManager;
    folder.checkedSubChildren = 0;

    try {
      for (Iterator treeIter = tree.childrenOf(folder); treeIter.hasNext(); ) {
        FolderTreeAdapter.FolderInfo subFolder = (FolderTreeAdapter.FolderInfo) ((TreeNode) treeIter.next()).info;
        if (!subFolder.selectable) {
          if (check) {
            subFolder.checked = true;
            folder.checkedSubChildren++;
          }
          else {
            subFolder.checked = false;
          }
          folder.checkedSubChildren += setSubtreeChecked(subFolder, check);
        }
        else if (check) {
          folder.checkedSubChildren = 1;
        }
        else {
          folder.checkedSubChildren = 0;
        }
      }
    }
    catch (TreeException e) {
      // On a tree error, the count gathered so far is returned.
      Log.e("BaseFoldersTreeSelectionActivity", "", e);
    }
    return folder.checkedSubChildren;
  }

  /**
   * Runs loadSubFolders on a background thread, then applies the result to the tree on the UI
   * thread.
   */
  final class FolderLoadTask extends AsyncTask {
    /**
     * Set by scanFolders; null for the top-level scan. Also used as the loadingTasks key removed
     * when the task is done.
     */
    private FolderTreeAdapter.FolderInfo folder;

    @Override
    protected final Object doInBackground(Object[] folders) {
      return scanFolders((FolderTreeAdapter.FolderInfo[]) folders);
    }

    @Override
    protected final void onPostExecute(Object o) {
      final FolderNode node = (FolderNode) o;

      if (isDialogInteractive()) return;

      if (isCancelled()) return;

      try {
        // The first result to arrive builds the view. Each pending id is reinserted together with
        // all of its ancestors.
        if (!treeReady) {
          if (pendingFolderIds != null) {
            treeManager.removeNode(null);

            // One empty FolderInfo is reused; only its id changes for each pending entry.
            FolderTreeAdapter.FolderInfo tmp = FolderTreeAdapter.FolderInfo.empty();

            for (final Iterator i = pendingFolderIds.iterator(); i.hasNext(); ) {
              tmp.id = (Integer) i.next();
              treeManager.insertNode(tmp);

              FolderTreeAdapter.FolderInfo folder = tmp;
              for (; ; ) {
                folder = (FolderTreeAdapter.FolderInfo) treeManager.getParent(folder);
                if (folder != null) {
                  treeManager.insertNode(folder);
                }
                else {
                  break;
                }
              }
            }
            // Cleared so the reinsertion happens only once.
            pendingFolderIds = null;
          }
          initTreeView();
        }

        // Batch mode, used for non-root scans: the old entry is detached, then the collected nodes
        // are applied after insertAfter.
        if (!node.useTree) {
          if (node.existingFolder != null) {
            final FolderTreeAdapter.FolderInfo parent = (FolderTreeAdapter.FolderInfo) node.treeManager.getParent(node.existingFolder);
            // If the replaced folder counted as checked (it has checked children, or its parent is
            // checked), one is taken off it and off each ancestor before it is detached.
            if (node.existingFolder.checkedSubChildren > 0 || parent != null && parent.checked) {
              node.shiftChildCounts(node.existingFolder, -1);
            }
            node.treeManager.detachNode(node.existingFolder);
            node.existingFolder = null;
          }

          node.treeUpdater.setInsertionPoint(node.insertAfter);

          // pendingNodes holds (node, parent) pairs
          for (int i = 0, size = node.pendingNodes.size(); i < size; i += 2) {
            final FolderTreeAdapter.FolderInfo pending = (FolderTreeAdapter.FolderInfo) node.pendingNodes.get(i);
            final FolderTreeAdapter.FolderInfo parent = (FolderTreeAdapter.FolderInfo) node.pendingNodes.get(i + 1);

            node.treeUpdater.updateNode(pending, pending.level);

            // The same counting rule as addFolder's direct mode, applied now that the node is in
            // the tree.
            if (parent != null && (pending.checked || parent.notLoaded && pending.selectable && pending.checkedSubChildren > 0)) {
              node.shiftChildCounts(parent, 1);
            }
            pending.justExpandedTime = AnimationUtils.currentAnimationTimeMillis();
          }

          // The placeholder is inserted last and marked loaded, so LoadSubFoldersRunnable will not
          // start another scan for it.
          if (node.placeholder != null) {
            node.treeManager.insertNode(node.placeholder);
            node.placeholder.notLoaded = false;
            node.placeholder = null;
          }
        }
        // References are dropped so the finished node no longer holds the tree or the updater.
        node.treeUpdater = null;

        node.pendingNodes = null;
        node.insertAfter = null;
        node.treeManager = null;

        loadingTasks.remove(folder);
        onTreeUpdated();
      }
      catch (final Throwable t) {
        Log.w("BaseFoldersTreeSelectionActivity", "", t);
      }
    }

    /**
     * Runs on the background thread. Errors from loadSubFolders are logged, and the partly filled
     * node is still returned.
     */
    private FolderNode scanFolders(FolderTreeAdapter.FolderInfo... folders) {
      FolderTreeAdapter.FolderInfo folder = folders.length == 0 || folders[0] == null ? null : folders[0];
      this.folder = folder;

      FolderNode node = new FolderNode(folder == null, treeManager, checkedPaths);

      try {
        loadSubFolders(this, node, folder);
      }
      catch (final Throwable t) {
        Log.w("BaseFoldersTreeSelectionActivity", "", t);
      }

      if (folder != null) {
        // The expand request is cleared whether or not the scan succeeded.
        folder.expandRequested = false;
      }
      return node;
    }

  }

  /**
   * Called on the background thread with the folder to scan (null for the top level); results go
   * into node.
   */
  protected abstract void loadSubFolders(FolderLoadTask task, FolderNode node, FolderTreeAdapter.FolderInfo folder);

  /**
   * Collects one scan's results. With useTree (the top-level scan), nodes go straight into the
   * tree through TreeUpdater. Otherwise they are queued in pendingNodes with their parents and
   * applied in onPostExecute.
   */
  public static final class FolderNode {

    boolean useTree;
    protected HashSet checkedPaths;
    FolderTreeAdapter.FolderInfo placeholder;
    /**
     * Counts the folders passed to addFolder.
     */
    public int pendingCount;
    FolderTree treeManager;
    TreeUpdater treeUpdater;
    ArrayList pendingNodes;
    FolderTreeAdapter.FolderInfo insertAfter;
    FolderTreeAdapter.FolderInfo existingFolder;

    public FolderNode(boolean useTree, FolderTree treeManager, HashSet checkedPaths) {
      this.treeManager = treeManager;
      treeUpdater = new TreeUpdater(treeManager);
      this.useTree = useTree;
      if (!this.useTree) {
        pendingNodes = new ArrayList();
      }
      this.checkedPaths = checkedPaths;
    }

    /**
     * Adds increment to the folder and to each ancestor; e.g. 1 on a folder two levels deep raises
     * three counts.
     */
    final void shiftChildCounts(FolderTreeAdapter.FolderInfo folder, int increment) {
      while (folder != null) {
        folder.checkedSubChildren += increment;
        folder = (FolderTreeAdapter.FolderInfo) treeManager.getParent(folder);
      }
    }

    /**
     * May add the node to [TreeUpdater], or store it in [pendingNodes] if [useTree] is [false] (batch-adding)
     */
    public final void addFolder(FolderTreeAdapter.FolderInfo node, FolderTreeAdapter.FolderInfo parent, String path) {
      boolean checked = false;

      // The node is checked when its parent is checked or its path is in checkedPaths.
      if (parent != null && parent.checked || containsCheckedPath(path)) {
        node.checked = true;
        checked = true;
      }

      if (useTree) {
        treeUpdater.updateNode(node, node.level);

        if (parent != null) {
          // Ancestors count the node if it is checked, or if it is a selectable child of a
          // not-yet-loaded parent and has checked children of its own.
          if (checked || parent.notLoaded && node.selectable && node.checkedSubChildren > 0) {
            shiftChildCounts(parent, 1);
          }
        }
      }
      else {
        pendingNodes.add(node);
        pendingNodes.add(parent);
      }

      pendingCount++;
    }

    private boolean containsCheckedPath(String path) {
      synchronized (checkedPaths) {
        return checkedPaths.contains(path.toLowerCase(Locale.ROOT));
      }
    }

    /**
     * Clears the folder's children (null: the top level) before a scan refills them: at once in
     * direct mode; in batch mode the folder is kept as the placeholder that is expanded and marked
     * loaded once the batch is applied.
     */
    public final void clearChildren(FolderTreeAdapter.FolderInfo folder) {
      if (useTree) {
        for (Object child : treeManager.getChildren(folder)) {
          treeManager.detachNode(child);
        }
      }
      else {
        placeholder = folder;
      }
    }

    /**
     * Sets the insertion point, directly or deferred until the batch is applied
     */
    public final void addNode(FolderTreeAdapter.FolderInfo node) {
      if (useTree) {
        treeUpdater.setInsertionPoint(node);
      }
      else {
        insertAfter = node;
      }
    }

  }
}
