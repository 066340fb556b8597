package com.lanvobex.audioplayer.dialogs;

import android.util.Log;

import unnamed.FolderTreeAdapter;

/**
 * Starts a load for the folder unless one is already running. Only folders still marked notLoaded
 * are loaded; other requests are logged with a stack trace.
 */
public final class LoadSubFoldersRunnable implements Runnable {
  final BaseFoldersTreeSelectionActivity activity;
  final FolderTreeAdapter.FolderInfo folder;

  public LoadSubFoldersRunnable(BaseFoldersTreeSelectionActivity activity, FolderTreeAdapter.FolderInfo folder) {
    this.activity = activity;
    this.folder = folder;
  }

  @Override
  public final void run() {
    if (!activity.loadingTasks.containsKey(folder)) {
      if (folder.notLoaded) {
        final BaseFoldersTreeSelectionActivity.FolderLoadTask task = activity.new FolderLoadTask();
        task.execute(new FolderTreeAdapter.FolderInfo[]{folder});
        activity.loadingTasks.put(folder, task);
      }
      else {
        Log.e("BaseFoldersTreeSelectionActivity", "loadSubFolders bad folderId=" + String.valueOf(folder), new Exception());
      }
    }
  }
}
