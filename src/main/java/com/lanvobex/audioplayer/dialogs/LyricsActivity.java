/*
 * Shows a track's lyrics in a dialog. showTagInfo shows the lyrics stored in the tag when they
 * have at least 25 characters. Otherwise it checks whether any activity answers the LyricsClient
 * lyrics or search intents, and if so calls fetchLyrics. fetchLyrics sends the request at once
 * when the client is ready, or starts retryRunnable, which polls on guiHandler every 100 ms for up
 * to 20 tries. sendLyricsRequest sends artist, track, album, duration and a fresh request id over
 * the client's service messenger, then finishes the activity two seconds later. The shared
 * lyricsClient field is released in onDestroy.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.widget.FastButton;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.DataUtils;
import unnamed.LyricsClient;
import unnamed.Track;
import unnamed.UiUtils;

/**
 * Shows the lyrics embedded in the track tag. When they are missing or very short, it asks an
 * external lyrics app through LyricsClient. The close button is relabelled to start a web search, and closes
 * the dialog as it starts it.
 */
public class LyricsActivity extends BaseTagActivity {
	/**
	 * Number of readiness polls made by retryRunnable; fetchLyrics resets it to 0 before each
	 * polling run.
	 */
	protected int retryCount;

	/**
	 * Null when creating or starting the client threw in onCreate; every later use checks for null
	 * first.
	 */
	@Nullable private LyricsClient lyricsClient;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A failure here is logged and leaves the field null, so showTagInfo reports the lyrics
		// app as unavailable instead of crashing.
		try {
			lyricsClient = new LyricsClient(this);
			lyricsClient.start();
		} catch (Exception e) {
			Log.e("LyricsActivity", "", e);
			lyricsClient = null;
		}
		setTitle(R.string.lyrics);

		// The retry and update buttons from the shared dialog layout are not offered here.
		findViewById(R.id.btn_retry).setVisibility(View.GONE);
		findViewById(R.id.btn_update).setVisibility(View.GONE);

		final FastButton closeButton = (FastButton)findViewById(R.id.btn_close);
		// From here on, btn_close starts a web search in onClick, then closes the dialog.
		closeButton.setText(R.string.lyrics_google_search);
		closeButton.setOnClickListener(this);
	}

	/**
	 * A null tag means nothing could be read, so only the not-found message is shown;
	 * totalDuration and info are not used.
	 */
	@Override protected final void showTagInfo(TagAndMeta newTagInfo, long totalDuration, Track info) {
		tagInfo = newTagInfo;
		if (tagInfo == null) {
			showMessage(R.string.lyrics_not_found);
		} else {
			// Falls back to a title taken from the file name, so the dialog title, the lyrics
			// request and the web query all have a track name; emptyIfNull covers a null file
			// name.
			if (TextUtils.isEmpty(tagInfo.title)) {
				tagInfo.title = DataUtils.getTitleFromPath(UiUtils.emptyIfNull(
				DataUtils.getFileName(filePath)));
			}
			setTitle(tagInfo.title);

			// Lyrics shorter than 25 characters count as missing, so a 10-character placeholder
			// leads to a fetch just as null does.
			if ((tagInfo.lyrics == null) || (tagInfo.lyrics.length() < 25) ) {
				boolean fetch = false;
				if (lyricsClient != null) {
					Intent lyricsIntent = LyricsClient.createLyricsIntent();
					Intent searchIntent = LyricsClient.createSearchIntent();
					// Asks the package manager for activities that handle either intent; with no
					// match for both, the not-available message is shown instead of sending a
					// request nothing would answer.
					List<ResolveInfo> lyricsResult = lyricsClient.context.getPackageManager()
					.queryIntentActivities(lyricsIntent, PackageManager.MATCH_DEFAULT_ONLY);
					List<ResolveInfo> searchResult =lyricsClient.context.getPackageManager()
					.queryIntentActivities(searchIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if (lyricsResult.size() > 0 || searchResult.size() > 0) {
						fetch = true;
					}
				}
				if (fetch) {
					fetchLyrics();
				} else {
					showMessage(R.string.lyrics_app_not_available);
				}
			} else {
				// Turns each lone carriage return into a newline and leaves CRLF pairs as they
				// are: "a\rb\r\nc" becomes "a\nb\r\nc".
				final Pattern pattern = Pattern.compile("\r(?!\n)", Pattern.UNIX_LINES);
				final Matcher matcher = pattern.matcher(tagInfo.lyrics);

				final TextView artistInfoTextView = (TextView)findViewById(R.id.artist_info);
				artistInfoTextView.setText(matcher.replaceAll("\n"));
				artistInfoTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Writes to artist_info_message, a view separate from artist_info, which holds the lyrics.
	 */
	final void showMessage(int messageResId) {
		final TextView messageView = (TextView)findViewById(R.id.artist_info_message);
		messageView.setText(messageResId);
		messageView.setVisibility(View.VISIBLE);
	}

	@Override public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.btn_retry:
				fetchLyrics();
				break;
			case R.id.btn_close: {
				if (tagInfo != null) {
					// Hyphens and underscores become spaces, so "my_song-live" is searched as
					// three words.
					final Pattern pattern = Pattern.compile("[\\-_]");
					// The query never starts empty, so each length check below adds a space:
					// artist "A-B" with title "C" gives "lyrics A B C".
					final StringBuilder query = new StringBuilder("lyrics ");

					if (!TextUtils.isEmpty(tagInfo.artist)) {
						query.append(pattern.matcher(tagInfo.artist).replaceAll(" "));
					}
					if (!TextUtils.isEmpty(tagInfo.title)) {
						if (query.length() > 0) {
							query.append(" ");
						}
						query.append(pattern.matcher(tagInfo.title).replaceAll(" "));
					} else {
						if (query.length() > 0) {
							query.append(" ");
						}
						query.append(pattern.matcher(DataUtils
						.getTitleFromPath(DataUtils.getFileName(filePath))).replaceAll(" "));
					}
					// The album is added only when there is no artist, so the search has more to
					// go on than the title.
					if (TextUtils.isEmpty(tagInfo.artist)
					&& !TextUtils.isEmpty(tagInfo.album)) {
						if (query.length() > 0) {
							query.append(" ");
						}
						query.append(pattern.matcher(tagInfo.album).replaceAll(" "));
					}

					// Wrapped in a chooser titled with the query; NEW_TASK is set on the search
					// intent.
					final Intent search = new Intent();
					search.setAction(Intent.ACTION_WEB_SEARCH);
					search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					search.putExtra(SearchManager.QUERY, query.toString());
					startActivity(Intent.createChooser(search, query.toString()));
				}
				// The dialog collapses whether or not a search started, including when no tag is
				// loaded.
				collapseDialog();
				break;
			}
		}
	}

	/**
	 * Hides the lyrics view first, then either sends at once or shows the progress view and starts
	 * polling; it does nothing more without a client.
	 */
	private void fetchLyrics() {
		final View messageView = findViewById(R.id.artist_info);
		messageView.setVisibility(View.GONE);
		if (lyricsClient == null) {
			return;
		}
		if (lyricsClient.isReady()) {
			sendLyricsRequest();
		} else {
			final View loadingView = findViewById(R.id.artist_info_progress);
			loadingView.setVisibility(View.VISIBLE);
			retryCount = 0;
			retryRunnable.run();
		}
	}

	/**
	 * Each run checks readiness once. After 20 failed checks it hides the progress and reports the
	 * app as unavailable. A null client or any exception collapses the dialog.
	 */
	private Runnable retryRunnable = new Runnable() { @Override public final void run() {
		try {
			if (lyricsClient != null) {
				if (lyricsClient.isReady()) {
					sendLyricsRequest();
				} else if (retryCount++ < 20) { // About 2 seconds
					guiHandler.postDelayed(this, 100);
				} else {
					findViewById(R.id.artist_info_progress).setVisibility(View.GONE);
					showMessage(R.string.lyrics_app_not_available);
				}
			} else {
				collapseDialog();
			}
		} catch (Exception e) {
			Log.e("LyricsActivity", "", e);
			collapseDialog();
		}
	}};

	/**
	 * A request is sent only when both artist and title are present. Otherwise, or when the client
	 * or tag is null, control falls through to the not-found message. Returns at once if the
	 * activity is already finishing.
	 */
	protected final void sendLyricsRequest() {
		if (isFinishing()) {
			return;
		}

		try {
			if ((lyricsClient != null) && (tagInfo != null)) {
				String trackToUse = tagInfo.title;

				if (!TextUtils.isEmpty(tagInfo.artist) && !UiUtils.isNullOrEmpty(trackToUse)) {
					String artistToUse = TextUtils.isEmpty(tagInfo.artist) ? "" : tagInfo.artist;
					String albumToUse;
					if (TextUtils.isEmpty(tagInfo.album)) {
						albumToUse = "";
					} else {
						albumToUse = tagInfo.album;
					}

					try {
						// Rounds milliseconds to the nearest second: 185499 gives 185 and 185500
						// gives 186.
						long songDuration = tagInfo.durationMS;

						songDuration += 500;
						songDuration /= 1000;

						Bundle bundle = new Bundle();
						bundle.putString("artist", artistToUse);
						bundle.putString("track", trackToUse);
						if (albumToUse != null) {
							bundle.putString("album", albumToUse);
						}
						bundle.putLong("duration", songDuration);

						// what is 0 and arg1 carries the client's hash code; replies go to the
						// client's reply messenger.
						Message msg = Message.obtain(null, 0, lyricsClient.hashCode(), 0);
						msg.replyTo = lyricsClient.replyMessenger;

						// A new random id is stored on the client and also sent in the bundle, so
						// a reply can be matched to the latest request.
						lyricsClient.requestId = UUID.randomUUID().toString();

						bundle.putString("request_id", lyricsClient.requestId);

						msg.setData(bundle);

						// With no service messenger the message is dropped, but the delayed finish
						// below is still posted.
						if (lyricsClient.serviceMessenger != null) {
							lyricsClient.serviceMessenger.send(msg);
						}
					} catch (Exception e) {
						Log.e("LyricsActivity", "", e);
					}

					// The activity finishes two seconds after the attempt whether or not the send
					// worked, because send errors are only logged above.
					guiHandler.postDelayed(new Runnable() { @Override public void run() {
						finish();
					}}, 2000);
					return;
				}
			}
		} catch (Exception e) {
			Log.e("LyricsActivity", "", e);
			// After finish is called here, the lines below still run and show the not-found
			// message.
			finish();
		}
		findViewById(R.id.artist_info_progress).setVisibility(View.GONE);
		showMessage(R.string.lyrics_not_found);
	}

	/**
	 * Releases the client before the superclass tears the activity down.
	 */
	@Override public void onDestroy() {
		if (lyricsClient != null) {
			lyricsClient.release();
		}

		super.onDestroy();
	}
}
