/*
 * Shows the tags and audio details of one file in a dialog. onCreate takes the path and optional
 * id from the intent's "obj" extra, which is an IdAndPath or text and may be wrapped in a Bundle.
 * It closes the dialog when there is no path or no known audio extension. onStart reads the tags
 * once, replaces the stream details with those of the player's current track when it is the same
 * file, and passes everything to showTagInfo. showTagInfo fills the tag fields, a comma-separated
 * format summary and a gain line.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;
import com.lanvobex.widget.player.data.IdAndPath;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AudioExtensions;
import unnamed.DataUtils;
import unnamed.StateBus;
import unnamed.Track;
import unnamed.UiUtils;

public abstract class BaseTagActivity extends BaseDialogActivity {
  /**
   * -1 means the path has no known audio extension.
   */
  protected int extensionIndex = -1;
  protected TagAndMeta tagInfo;
  protected String filePath;
  protected long mediaId = 0;
  /**
   * StateBus.NULL until onCreate looks up the player bus; onStart reads the current track from it.
   */
  @NonNull protected StateBus styleSet = StateBus.NULL;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    styleSet = StateBus.StateBusLookup.requireBus(this, R.id.bus_player);

    super.onCreate(savedInstanceState);

    // Debug mode uses fixed values and ignores the intent.
    if (debugMode) {
      filePath = "debug path";
      extensionIndex = 1;
    }
    else {
      String debugData = null;
      long trackId = 0;
      Bundle args = getIntent().getExtras();
      if (args != null) {
        Object o = args.get("obj");
        // The payload may be wrapped in a Bundle under the same key.
        if (o instanceof Bundle) {
          Bundle b = (Bundle) o;
          o = b.getParcelable("obj");
        }
        if (o instanceof IdAndPath) {
          IdAndPath idAndPath = (IdAndPath) o;
          trackId = idAndPath.id;
          debugData = idAndPath.path;
        }
        else if (o instanceof CharSequence) {
          debugData = ((CharSequence) o).toString();
          debugData = UiUtils.assertNonNull(debugData);
        }
      }

      // A missing or empty path closes the dialog; so does an unknown extension (-1).
      if (TextUtils.isEmpty(debugData)) {
        collapseDialog();
      }
      else {
        filePath = debugData;
        mediaId = trackId;
        extensionIndex = AudioExtensions.findAudioExtensionIndex(filePath);
        if (extensionIndex == -1) collapseDialog();
      }
    }

  }

  /**
   * Tag fields are filled only for a non-null tag. Optional views such as composer, genre and
   * comment are skipped when the layout lacks them.
   */
  protected void showTagInfo(TagAndMeta tag, long fileSize, @Nullable Track track) {
    tagInfo = tag;

    if (tag != null) {
      TextView tv = (TextView) findViewById(R.id.tag_title_value);
      tv.setText(tag.title);

      if (tag.track > 0) {
        tv = (TextView) findViewById(R.id.tag_track_value);
        // Only the last three digits are shown; e.g. 2005 shows 5, and 1000 shows nothing.
        int trackNo = tag.track % 1000;
        if (trackNo > 0) tv.setText(String.valueOf(trackNo));
      }

      tv = (TextView) findViewById(R.id.tag_artist_value);
      tv.setText(tag.artist);

      tv = (TextView) findViewById(R.id.tag_album_artist_value);
      tv.setText(tag.albumArtist);

      tv = (TextView) findViewById(R.id.tag_album_value);
      tv.setText(tag.album);

      tv = (TextView) findViewById(R.id.tag_composer_value);
      if (tv != null) {
        tv.setText(tag.composer);
      }

      if (tag.year > 0) {
        tv = (TextView) findViewById(R.id.tag_year_value);
        tv.setText(String.valueOf(tag.year));
      }

      tv = (TextView) findViewById(R.id.tag_genre_value);
      if (tv != null) {
        tv.setText(tag.genre);
      }

      tv = (TextView) findViewById(R.id.tag_comment_value);
      if (tv != null) tv.setText(tag.comment == null ? "" : tag.comment);
    }

    TextView tv = (TextView) findViewById(R.id.tag_audio_fragments);
    final StringBuilder sb = new StringBuilder();

    // The summary needs its view, a tag and a nonzero sample rate.
    if (tv != null && tag != null && tag.sampleRate != 0) {
      Resources r = getResources();

      if (tag.codec != null) {
        sb.append(tag.codec.toUpperCase(Locale.ROOT));
      }

      // Rounds to the nearest second; e.g. 90499 ms gives 90 s and 90500 ms gives 91 s.
      int durationSec = (tag.durationMS + 500) / 1000;
      if (durationSec > 0) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(durationSec);
        sb.append(" ");
        sb.append(r.getString(R.string.sec));
        sb.append(" (");
        DataUtils.appendTime(sb, durationSec, false);
        sb.append(")");
      }

      if (tag.sampleRate > 0) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(tag.sampleRate);
        sb.append(r.getString(R.string.hz));
      }

      if (tag.bitsPerSample > 0) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(tag.bitsPerSample).append(" ").append(r.getString(R.string.bit));
      }

      if (tag.channels > 0) {
        if (sb.length() > 0) sb.append(", ");

        if (tag.channels == 1) {
          sb.append(r.getString(R.string.mono));
        }
        else if (tag.channels == 2) {
          sb.append(r.getString(R.string.stereo));
        }
        else {
          sb.append(r.getString(R.string.n_channels, tag.channels));
        }
      }

      int bitsPerSecond = tag.bitrate;
      if (bitsPerSecond > 0) {
        if (sb.length() > 0) sb.append(", ");
        // Labelled kbps; onStart stores the player track's rate divided by 1000.
        sb.append(bitsPerSecond).append(" ").append(r.getString(R.string.kbps));
      }

      // Gapless and CUE appear only for a matching player track, since onStart clears track
      // otherwise.
      if (track != null && track.trackSampleRate != 0) {
        if (track.isGapless) {
          sb.append(", Gapless");
        }
        if (track.isCue) {
          sb.append(", CUE");
        }
      }

      // Integer division; e.g. 1536 bytes shows as 1.
      long sizeKb = (fileSize / 1024);
      sb.append(", ").append(sizeKb).append(r.getString(R.string.kilobyte));
      tv.setText(sb);
    }

    tv = (TextView) findViewById(R.id.tag_rg);
    if (tv != null) {
      sb.setLength(0);

      if (track != null && track.trackSampleRate != 0) {
        DecimalFormat format = new DecimalFormat("#.##");

        // Bit 2 of rgType selects track gain and bit 1 selects album gain; each peak is shown only
        // when it is nonzero.
        if ((track.rgType & 2) != 0) {
          sb.append("Track Gain: ").append(format.format(track.rgTrackGain)).append("dB");
          if (track.rgTrackPeak != 0) {
            sb.append(" / Peak: ").append(format.format(track.rgTrackPeak)).append("dB");
          }
        }

        if ((track.rgType & 1) != 0) {
          if (sb.length() > 0) sb.append(", ");
          sb.append("Album Gain: ").append(format.format(track.rgAlbumGain)).append("dB");
          if (track.rgAlbumPeak != 0) {
            sb.append(" / Peak: ").append(format.format(track.rgAlbumPeak)).append("dB");
          }
        }
      }
      // The line and its label become visible only when some gain text was built.
      if (sb.length() > 0) {
        tv.setText(sb);
        tv.setVisibility(View.VISIBLE);

        View label = findViewById(R.id.tag_rg_label);
        if (label != null) label.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Guards onStart so the file is read only once per instance.
   */
  protected boolean infoLoaded;

  @Override
  public void onStart() {
    super.onStart();
    if (infoLoaded) return;
    infoLoaded = true;

    TagReader tagReader = new TagReader(getApplicationContext());
    TagAndMeta tag = null;
    try {
      TextView filenameTV = (TextView) findViewById(R.id.tag_filename_value);
      if (filenameTV != null) {
        filenameTV.setText(filePath);
      }

      int res = tagReader.scanFile(filePath, null, true, extensionIndex, 895);

      Track track = null;

      // Tags are used only for a positive result with its lowest bit set.
      if (res > 0 && (res & 1) != 0) {
        tag = tagReader.tagAndMeta;

        track = (Track) styleSet.getStateValue(R.id.state_player_track);

        // The current track's stream details replace the file's only when it is the same file and
        // has a sample rate; otherwise track is cleared.
        if (track != null && filePath.equals(track.path) && track.trackSampleRate != 0) {
          tag.codec = track.codec;
          tag.durationMS = track.getDurationMs();
          tag.sampleRate = track.trackSampleRate;
          tag.bitrate = track.bitRate / 1000;
          tag.channels = track.trackChannels;
          tag.bitsPerSample = track.bitsPerSample;
        }
        else {
          track = null;
        }
      }

      File f = new File(filePath);
      // A missing file is reported as size 0.
      long fileSize = f.exists() ? f.length() : 0;

      showTagInfo(tag, fileSize, track);
    }
    finally {
      // The reader is closed even if reading or display throws.
      tagReader.close();
    }
  }

}
