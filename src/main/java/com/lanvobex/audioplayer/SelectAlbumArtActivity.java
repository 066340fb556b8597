/*
 * Lets the user choose album art for the player's current track from a grid of candidate images
 * and writes the choice to disk. onCreate fills the adapter in a fixed order: a bundled default
 * image first, then art embedded in the file's tags, system-library album art for type 2 tracks,
 * and an existing thumbnail file. It also posts an art request to a background loader thread,
 * which hands it to the library along with mResultHandler. onItemClick writes the picked bitmap,
 * or an empty file for the default, to the album-art file. saveAlbumArt then writes small
 * thumbnails, the player is notified, and the activity finishes after a short delay. A Player is
 * held only between onResume and onPause, and releaseResources tears down the library and loader
 * thread.
 */
package com.lanvobex.audioplayer;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import unnamed.Track;
import com.lanvobex.audioplayer.data.Utils;
import com.lanvobex.audioplayer.data.library.MediaLibrary;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.scanner.AlbumArtLoader;
import com.lanvobex.audioplayer.scanner.ImageDecoder;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;
import com.lanvobex.audioplayer.scanner.ThumbNameGenerator;
import com.lanvobex.audioplayer.scanner.ThumbnailFiles;
import com.lanvobex.audioplayer.widget.adapter.AlbumArtAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SelectAlbumArtActivity extends BaseDialogActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "SelectAlbumArtActivity";

    private Player mPlayer;
	/**
	 * Shared by the decodes on the UI thread and by the library request queued from the loader
	 * thread.
	 */
	private BitmapFactory.Options mDecodeOptions = new BitmapFactory.Options();

	private Handler mUiHandler = new Handler();
	private Handler mLoaderHandler;
	private HandlerThread mLoaderThread;

	/**
	 * Sent to mResultHandler right after an art request is queued, whatever that request later
	 * yields.
	 */
	private static final int MSG_SHOW_ART = 1;
	private Handler mResultHandler = new ResultHandler(this);
	private MediaLibrary library;
	/**
	 * Built by scheduleSave; saveAlbumArt later reads the track path, album tag and artist from
	 * it.
	 */
	private MediaLibrary.ArtRequest artRequest;
	/**
	 * Copied from track.type. Only types 1 and 2 are handled by the switches in onCreate and
	 * saveAlbumArt.
	 */
	private int trackType;
	/**
	 * Stays 0 for type 1 and unhandled types; saveAlbumArt treats 0 as no album to look up.
	 */
	private long mAlbumId = 0;
	/**
	 * Key built from title, album tag and artist. It is shown in meta_info and names the album-art
	 * file written in onItemClick.
	 */
	private String mAlbumArtName;
	/**
	 * Adapter positions follow the order of addBitmap calls, so index 0 is the bundled default
	 * image.
	 */
	AlbumArtAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_album_art);

        startPlayer();

        // The loader looper runs only the request posted by scheduleSave. Pending work is dropped
        // and the thread quits in releaseResources.
        mLoaderThread = new HandlerThread("Select Album Art Loader", Process.THREAD_PRIORITY_BACKGROUND);
        mLoaderThread.start();
        mLoaderHandler = new Handler(mLoaderThread.getLooper());

        library = new MediaLibrary(this);

        GridView grid = (GridView)findViewById(R.id.grid);

        mAdapter = new AlbumArtAdapter(this);

        // Added first so it sits at position 0, which onItemClick treats as "use the default, no
        // album art".
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.matte_power_amp_bg);
        mAdapter.addBitmap(bm);

        grid.setOnItemClickListener(this);

        final TextView metaInfo = (TextView)findViewById(R.id.meta_info);

        // With no player or current track, a message replaces the progress view and the grid never
        // gets an adapter.
        if(mPlayer == null) {
            showMessage(R.string.no_track_selected);
            return;
        }

        Track track = Player.currentTrack();
        if(track == null) {
            showMessage(R.string.no_track_selected);
            return;
        }

        TagReader tagReader = new TagReader();
        // Only bit 0 of the returned flags is tested before the metadata is read.
        if((tagReader.readTags(track.path, track.fileType, true, false, true, false) & 1) != 0)  {
            TagAndMeta m = tagReader.getMeta();

            if(m.albumArt != null) {
                try {
                    Bitmap bitmap = ImageDecoder.decodeBytes(m.albumArt, mDecodeOptions, 500, 500, false);
                    mAdapter.addBitmap(bitmap);
                } catch (Exception e) {
                    // A failed decode is logged and skipped, so the other candidate sources are
                    // still tried.
                    Log.e(TAG, "exception while decoding image", e);
                }
            }
        }

        if(track.type == 2) {
            // AlbumArtLoader may return null, which adds nothing.
            Bitmap bitmap = AlbumArtLoader.loadForAlbum(this, track.systemLibAlbumId, mDecodeOptions, 500, 500, false);
            if(bitmap != null)
                mAdapter.addBitmap(bitmap);
        }

        String[] ext = new String[1];
        ext[0] = "jpg";
        ThumbNameGenerator ng = new ThumbNameGenerator();
        // A null file means no thumbnail exists for this track.
        File f = ThumbnailFiles.fileFor(track, ng);
        if(f != null) {
            Bitmap bitmap = ImageDecoder.decodeFile(f, mDecodeOptions, 500, 500, false);
            if(bitmap != null)
                mAdapter.addBitmap(bitmap);
        }

        mAlbumArtName = Utils.albumArtKey(track.title, track.albumTag, track.artist);
        // Without a key, no art request is scheduled and the grid stays empty, so nothing can be
        // picked.
        if(mAlbumArtName != null) {
            metaInfo.setText(mAlbumArtName);
            trackType = track.type;
            switch (trackType){
                case 2:
                    mAlbumId = track.systemLibAlbumId;
                    break;
                case 1:
                    mAlbumId = 0;
                    break;
            }
            // The grid gets its adapter only after every synchronous candidate has been added.
            scheduleSave(track);
            grid.setAdapter(mAdapter);
        } else {
            showMessage(R.string.no_album_art_tags);
        }
    }

    private void showMessage(int resId) {
        findViewById(R.id.progress).setVisibility(View.GONE);
        TextView tv = (TextView)findViewById(R.id.message);
        tv.setText(resId);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Repeats onCreate's candidate gathering for the given track, appending to mAdapter in the
     * same order.
     */
    private void loadAlbumArt(Track track) {
    	TagReader tagReader = new TagReader();
    	if((tagReader.readTags(track.path, track.fileType, true, false, true, false) & 1) != 0)  {
    		TagAndMeta m = tagReader.getMeta();

    		if(m.albumArt != null) {
    			try {
    				Bitmap bitmap = ImageDecoder.decodeBytes(m.albumArt, mDecodeOptions, 500, 500, false);
  				    mAdapter.addBitmap(bitmap);
    			} catch (Exception e) {
					Log.e(TAG, "exception while decoding image", e);
				}
    		}
    	}

        if(track.type == 2) {
            Bitmap bitmap = AlbumArtLoader.loadForAlbum(this, track.systemLibAlbumId, mDecodeOptions, 500, 500, false);
            if(bitmap != null)
                mAdapter.addBitmap(bitmap);
        }

        String[] ext = new String[1];
        ext[0] = "jpg";
        ThumbNameGenerator ng = new ThumbNameGenerator();
        File f = ThumbnailFiles.fileFor(track, ng);
        if(f != null) {
            Bitmap bitmap = ImageDecoder.decodeFile(f, mDecodeOptions, 500, 500, false);
            if(bitmap != null)
                mAdapter.addBitmap(bitmap);
        }


    }

    private void startPlayer() {
        mPlayer = new Player(this, null);
    }

    @Override
    protected void onDestroy() {
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Each resource is nulled after release, so calls from onBackPressed, the delayed finish and
     * onDestroy only act once. Callbacks are removed before the looper quits so a pending request
     * does not run.
     */
    private void releaseResources() {
        if (library != null) {
            library.stop();
            library.close();
            library = null;
        }
        if (mLoaderHandler != null) {
            mLoaderHandler.removeCallbacksAndMessages(null);
            mLoaderHandler = null;
        }
        if (mLoaderThread != null && mLoaderThread.isAlive()) {
            mLoaderThread.quit();
            mLoaderThread = null;

        }
    }

    @Override
    protected void onPause() {
        // The player is released on every pause and re-created in onResume unless the activity is
        // finishing.
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!isFinishing() && mPlayer == null) {
            startPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
        // Releases immediately rather than waiting for onDestroy.
        releaseResources();
	}

	/**
	 * Requires mLoaderHandler, which onCreate creates before calling this. The runnable reads the
	 * artRequest field at run time and checks isFinishing again, because the activity may close
	 * before the loader thread reaches it.
	 */
	private synchronized void scheduleSave(Track track) {
		if(!isFinishing()) {
			artRequest = new MediaLibrary.ArtRequest();
			artRequest.albumTag = track.albumTag;
			artRequest.artist = track.artist;
			artRequest.title = track.title;
			artRequest.path = track.path;

			mLoaderHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						library.queueArtRequest(artRequest, mDecodeOptions, mResultHandler);
						mResultHandler.sendEmptyMessage(MSG_SHOW_ART);
					}
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		Player player = mPlayer;
		if(player == null) {
			Log.e(TAG, "mPlayer == null");
			return;
		}

		// With an empty key nothing is written, but the activity still closes after the delay
		// below.
		if(!TextUtils.isEmpty(mAlbumArtName)) {
			ArrayList<Bitmap> bitmaps = mAdapter.getBitmaps();
			File file = Utils.albumArtFile(mAlbumArtName);
			// A non-empty file is removed before rewriting. An empty one is kept, so createNewFile
			// for the default leaves it as is.
			if(file.exists() && file.length() != 0) {
				file.delete();
			}

			// Positions above 0 are real images. A position at or past the list size writes
			// nothing, yet the old file is already deleted and the player is still notified.
			if(position > 0 && position < bitmaps.size()) {
				Bitmap bitmap = bitmaps.get(position);
				int tid = Process.myTid();
				int tpri = Process.getThreadPriority(tid);
				// Compression runs at the lowest priority. The outer finally restores the caller's
				// priority even when saving throws.
				Process.setThreadPriority(tid, Process.THREAD_PRIORITY_LOWEST);
				BufferedOutputStream out = null;
				boolean saved = false;
				try {
					try {
						out = new BufferedOutputStream(new FileOutputStream(file));
						saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
						// Writes the small thumbnails from the same bitmap after the full-size
						// JPEG at quality 90.
						saveAlbumArt(bitmap);
					} catch (Throwable t) {
						Log.w(TAG, "Failed to save bitmap: " + file, t);
					} finally {
						if(out != null) {
							try {
								out.close();
							} catch (IOException e) {
								if(file != null && file.exists()) {
									file.delete();
								}
							}
						}
						// Removes a partial file when compress returned false or threw before
						// setting saved.
						if(!saved && file.exists()) {
							file.delete();
						}
					}
				} finally {
					Process.setThreadPriority(tid, tpri);
				}
			} else if(position == 0) {
				// The first item is the default image: leave empty files instead of album art
				try {
					file.createNewFile();
					// A null bitmap makes saveThumb leave empty thumbnail files.
					saveAlbumArt(null);
				} catch (IOException e) {
					Log.e(TAG, "failed to save " + file, e);
				}
			}
			// Runs in every branch for a non-empty key, including the out-of-range case.
			player.notifyArtChanged();
		} else {
			Log.e(TAG, "got empty mAlbumArtName");
		}

		// Finishing is deferred by 100 ms on the UI handler.
		mUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				releaseResources();
			}
		}, 100);
	}

	/**
	 * Finds the album and album artist from MediaStore by mAlbumId for type 2, or from the
	 * request's tags for type 1. For type 1 it writes albumart.pamp beside the track. For example,
	 * /music/x/song.mp3 gives /music/x/albumart.pamp. A per-album thumb is added when the album
	 * name is non-empty.
	 */
	private void saveAlbumArt(Bitmap bitmap) {
		File track = new File(artRequest.path);
		String folder = track.getParent();
		// A path with no parent component yields null, and nothing is written.
		if(folder == null) {
			return;
		}
		String album = null;
		String albumArtist = null;
		switch (trackType){
			case 2:
				if(mAlbumId == 0) {
					return;
				}
				final String[] albumCols = new String[] { MediaStore.Audio.AlbumColumns.ALBUM,
						MediaStore.Audio.AlbumColumns.ARTIST };
				Cursor cursor = getContentResolver().query(
						MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumCols,
						"_id = ?", new String[]{ Long.toString(mAlbumId) }, null);
				if(cursor != null) {
					// Only the first matching row is read. No row leaves album null, so no
					// per-album thumb is made.
					if(cursor.moveToNext()) {
						album = cursor.getString(0);
						albumArtist = cursor.getString(1);
					}
					cursor.close();
				}
				break;
			case 1:
				album = artRequest.albumTag;
				albumArtist = artRequest.artist;
				break;
		}
		// Unhandled track types reach here with album null and write nothing.
		boolean albumIsNoName = TextUtils.isEmpty(album);
		String filename = folder + File.separatorChar + "albumart.pamp";
		if(trackType == 1) {
			saveThumb(bitmap, filename);
		}

        if(!albumIsNoName) {
            filename = Utils.thumbFile(album, albumArtist);
            if (filename != null) {
                saveThumb(bitmap, filename);
            }
        }
	}

	/**
	 * A non-null bitmap is scaled to a 64 dp square and saved as JPEG at quality 70. A null bitmap
	 * replaces the file with an empty one. Errors are only logged.
	 */
	private static void saveThumb(Bitmap bitmap, String filename) {
		try {
			if(bitmap != null) {
				BufferedOutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(filename));
					// Rounds to the nearest pixel: density 1.5 gives (int)(96.5) = 96, density 2.0
					// gives 128.
					int size = (int) (64 * Application.density + 0.5);
					Bitmap bm = Bitmap.createScaledBitmap(bitmap, size, size, false);
					bm.compress(Bitmap.CompressFormat.JPEG, 70, out);
					bm.recycle();
				} catch (Throwable t) {
					Log.e(TAG, "Failed to save thumb " + filename, t);
				} finally {
					if(out != null) {
						try {
							out.close();
						} catch (IOException e) {}
					}
				}
			} else {
				// No bitmap: replace the thumb with an empty file
				File file = new File(filename);
                // Deleting first makes createNewFile produce a zero-length file even if a thumb
                // existed.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to writeThumb " + filename, e);
		}
	}

}
