/*
 * Caches player state that arrives as bus messages and answers queries by numeric state id, so
 * callers can read flags, counts, strings and objects without following the messages themselves.
 * The constructor subscribes to two buses. onBusMsg is the only method that writes the fields, and
 * the hasState, getStateIndex, getStateLong, getStateName and getStateValue switches read them
 * back. Some answers also depend on the shared static UITypedPrefs.track_meta, which onBusMsg
 * advances in a cycle and then announces on the main bus. Codec text is rebuilt by updateCodecInfo
 * whenever a data block or codec config message arrives.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.MainThread;

import com.lanvobex.audioplayer.player.BTReceiver;
import com.lanvobex.audioplayer.player.BluetoothCodecConfig;
import com.lanvobex.widget.player.UITypedPrefs;

import java.nio.ByteBuffer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Keeps the player state received from the message buses and exposes it by state id.
 */
@MainThread
public final class PlayerInfoPresenter implements MessageBus.BusMessageListener, StateBus {
	
  /**
   * Eight-byte placeholder for waveformBuffer. A block buffer replaces it only when that buffer's
   * capacity is at least eight, so the waveform buffer never holds fewer than eight bytes.
   */
  public static final @NonNull ByteBuffer EMPTY_BUFFER = (ByteBuffer) Utils.assertNonNull(ByteBuffer.allocate(8));
	/**
	 * Shared starting header, so currentInfo is never null and the header-backed getters return
	 * whatever this instance holds before any block arrives.
	 */
	public static final @NonNull DataBlock.Header DEFAULT_INFO = new DataBlock.Header();

	private final @NonNull MessageBus mainBus;
	private final @NonNull MessageBus secondBus;

  private final Context context;

	private @NonNull ByteBuffer waveformBuffer = EMPTY_BUFFER; 
	private @Nullable Track currentTrack;
  private @NonNull String defaultText;

  // for displaying info
  private @NonNull DataBlock.Header currentInfo = DEFAULT_INFO;
  private int modeColor;
  private @Nullable String title;
  private @Nullable String codecName;
  private @Nullable String codecDetails;

  /**
   * All of these start at zero and change only in onBusMsg.
   */
  private int level, position, sampleRate, trackLength, shuffleMode, trackCount, trackNumber, playingCount, selectedCount;
  private boolean playing, paused;
  private @Nullable PresetRecord playbackStats;
	private long elapsedTime;

  @MainThread
	public PlayerInfoPresenter(Context context) {
    this.context = context;
    // Both buses deliver to the same onBusMsg, which never checks which bus sent a message, so a
    // given type id has the same effect from either bus.
    mainBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_player);
    mainBus.subscribe(this);
    secondBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_player_cmd);
    secondBus.subscribe(this);
    // This is the same text that the track-count message restores when its second argument is
    // zero.
    defaultText = Utils.emptyIfNull(this.context.getString(2131230874));
	}

 	@Override
	public int getStateBusId() {
		return R.id.bus_player;
	}
 	
 	@MainThread
	@Override
	public @NonNull MessageBus getStateMsgBus() {
 		return mainBus;
	}

	@Override
	public boolean hasState(int stateId) {
		// Starts true so that the two ids that only clear it under a condition (a compilation
		// track, a zero shuffle mode) report true by default. For example, 2131558573 with no
		// current track stays true, while unknown ids reach the default branch and get false.
		boolean result = true;
		switch (stateId) {
		case 2131558560:
			result = playing;
			break;
		case 2131558561:
			result = paused;
			break;
		case 2131558572:
			result = currentTrack != null ? currentTrack.isCompilation : false;
			break;
		case 2131558573:
			if (currentTrack != null && currentTrack.isCompilation) {
				result = false;
			}
			break;
		case 2131558595:
			if (shuffleMode == 0) {
				result = false;
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

  @Override
  public int getStateIndex(int stateId) {
  	int result = 0;
  	switch (stateId) {
    case 2131558499:
      result = playingCount;
      break;
    case 2131558563:
      result = sampleRate;
      break;
    case 2131558565:
      // The value returned here depends on the shared display mode in UITypedPrefs.track_meta. Any
      // other mode, including 2131558590, which the cycle in onBusMsg also reaches, leaves 0.
      switch (UITypedPrefs.track_meta) {
        case 2131558591:
          result = modeColor;
          break;
        case 2131558592:
          if (currentTrack != null) {
            result = ((Track) Utils.checkNotNull(currentTrack)).color;
          }
          break;
        case 2131558593:
          result = Utils.resolveContextResourceId(context, 2130772191);
          break;
        case 2131558594:
          result = Utils.resolveContextResourceId(context, 2130772309);
          break;
        default:
          break;
      }
      break;
    case 2131558567:
      result = trackNumber;
      break;
    case 2131558568:
      result = level;
      break;
    case 2131558569:
      result = position;
      break;
    case 2131558570:
      // -1 marks the case with no track. Otherwise the track reads its value from the waveform
      // buffer, which is always at least eight bytes long.
      result = currentTrack != null ? currentTrack.parseFromBuffer(waveformBuffer) : -1;
      break;
    case 2131558571:
      result = trackLength;
      break;
    case 2131558574:
      result = currentInfo.bpm;
      break;
    case 2131558575:
      result = currentInfo.blockSize;
      break;
    case R.id.sr_it:
      result = currentInfo.sampleRate;
      break;
    case R.id.ch_it:
      result = currentInfo.channels;
      break;
    case 2131558578:
      result = currentInfo.bitrate;
      break;
    case 2131558579:
      result = currentInfo.trackNumber;
      break;
    case 2131558580:
      result = currentInfo.year;
      break;
    case 2131558584:
      result = currentInfo.count;
      break;
    case 2131558585:
      result = currentInfo.version;
      break;
    case 2131558586:
      result = currentInfo.flags;
      break;
    case 2131558587:
      result = currentInfo.codecType;
      break;
    case 2131558588:
      result = currentInfo.codecId;
      break;
    case 2131558595:
      result = shuffleMode;
      break;
    case 2131558598:
    	result = selectedCount;
    	break;
    // Both stats ids return 0 until a PresetRecord has been received.
    case 2131558600:
    	if (playbackStats != null) {
    		result = playbackStats.sort;
    	}
    	break;
    case 2131558601:
    	if (playbackStats != null) {
    		result = playbackStats.version;
    	}
    	break;
    default:
      break;
    }
  	return result;
  }

  @Override
  public long getStateLong(int stateId) {
  	long result;
  	switch (stateId) {
    // elapsedTime is assembled from two ints in onBusMsg, and every other id yields 0.
    case 2131558599:
    	result = elapsedTime;
      break;
    default:
    	result = 0;
      break;
		}
		return result;
  }

  @Override
  public float getStateFloat(int stateId) {
  	// No float state is kept, so every id yields 0.
  	return 0.0F;
  }

  @Override
  public @Nullable String getStateName(int stateId) {
  	@Nullable String result = null;
  	switch (stateId) {
    case 2131558564:
      // Mode 2131558590 has no case here, so it takes the default branch along with any unknown
      // mode.
      switch (UITypedPrefs.track_meta) {
        case 2131558591:
          result = currentInfo.title;
          break;
        case 2131558592:
          if (currentTrack != null) {
            result = currentTrack.artist + " - " + currentTrack.getDisplayTitle();
          }
          break;
        case 2131558593:
          if (currentTrack != null) {
            // Keeps at most the last two directory names of the path. For "/a/b/c/d.mp3": endPos
            // is 6, startPos is 4 and startPos2 is 2, giving "b/c". A path with no slash, or with
            // its only slash at index 0, yields "/", and a shallower parent drops just its leading
            // slash.
            int endPos = currentTrack.path.lastIndexOf('/');
            if (endPos <= 0) {
              result = "/";
            } else {
              final int startPos = currentTrack.path.lastIndexOf('/', endPos - 1);
              if (startPos == -1) {
                result = currentTrack.path.substring(0, endPos);
              } else if (startPos == 0) {
                result = currentTrack.path.substring(1, endPos);
              } else {
                final int startPos2 = currentTrack.path.lastIndexOf('/', startPos - 1);
                if (startPos2 == -1) {
                  result = currentTrack.path.substring(0, endPos);
                } else if (startPos2 == 0) {
                  result = currentTrack.path.substring(1, endPos);
                } else {
                  result = currentTrack.path.substring(startPos2 + 1, endPos);
                }
              }
            }
          }
          break;
        case 2131558594:
          result = title;
          break;
        default:
          if (currentTrack != null) {
            result = currentTrack.mimeType;
            // Cue tracks get an extra localized suffix, appended after a space.
            if (currentTrack.isCue) {
              result += " " + context.getString(2131231876);
            }
          }
          break;
      }
      break;
    case 2131558566:
      if (currentTrack != null) {
        // For that track type, position 0 with trackCount 12 gives "1 / 12". Other types show
        // defaultText, which the track-count message maintains.
        result = currentTrack.type == 268436256 ? currentTrack.position + 1 + " / " + trackCount : defaultText;
      }
      break;
    case 2131558581:
      result = currentInfo.artist;
      break;
    case 2131558582:
      result = currentInfo.album;
      break;
    case 2131558583:
      result = currentInfo.comment;
      break;
    case 2131558587:
      result = currentInfo.encoder;
      break;
    case 2131558589:
      result = currentInfo.extra;
      break;
    case 2131558590:
      if (currentTrack != null) {
        result = currentTrack.mimeType;
      }
      break;
    case 2131558594:
      result = title;
      break;
    case 2131558738:
      // Without a track, a fixed placeholder is returned instead of null.
      result = currentTrack != null ?  currentTrack.getDisplayTitle() : "- / -";
      break;
    case 2131559128:
      result = codecName;
      break;
    case 2131559129:
      result = codecDetails;
      break;
    default:
      break;
		}
		return result;
  }

	/**
	 * Turns the bit flags of a codec config into a readable line, but only when the current
	 * header's codecType is 2. The highest set flag wins: bitsPerSample flags 3 fail the 4 test
	 * and pass the 2 test, giving 24, and sampleRate flags 3 give 48000. Both fields are cleared
	 * first, so another codec type or a null config leaves them null.
	 */
	private void updateCodecInfo(@Nullable BluetoothCodecConfig config) {
		final int bitsPerSample; 
		final int samplesPerHz;
    if (currentInfo.codecType == 2 && config != null) {
      bitsPerSample = (config.bitsPerSample & 4) != 0 ? 32 : (config.bitsPerSample & 2) != 0 ? 24 : (config.bitsPerSample & 1) != 0 ? 16 : 0;
      samplesPerHz = (config.sampleRate & 0x20) != 0 ? 192000 : (config.sampleRate & 0x10) != 0 ? 176400 : (config.sampleRate & 8) != 0 ? 96000 : (config.sampleRate & 4) != 0 ? 88200 : (config.sampleRate & 2) != 0 ? 48000 : (config.sampleRate & 1) != 0 ? 44100 : 0;
    } else {
      bitsPerSample = 0;
      samplesPerHz = 0;
    }
		
		codecName = null;
		codecDetails = null;
		if (bitsPerSample != 0 || samplesPerHz != 0) {
			StringBuilder line = new StringBuilder();
	    if (bitsPerSample != 0) {
	    	line.append(Utils.formatOne(context.getString(2131231392), bitsPerSample));
	    }
	    if (samplesPerHz != 0) {
	      if (line.length() > 0) {
	      	line.append(' ');
	      }
	      line.append(Utils.formatOne(context.getString(2131231389), AudioUtils.formatSampleRate(samplesPerHz)));
	    }
			
			// config cannot be null here, because a nonzero bit or rate value can only come from
			// the branch that checked it.
			codecName = config.getCodecName();
			codecDetails = line.toString();
		}
	}
	
  /**
   * Only the track and the stats record are exposed as objects, and both stay null until their
   * messages arrive.
   */
  @Override
  public @Nullable Object getStateValue(int stateId) {
  	@Nullable Object result;
  	switch (stateId) {
    case R.id.state_player_track:
      result = currentTrack;
      break;
    case R.id.current_preset:
      result = playbackStats;
      break;
    default:
      result = null;
      break;
		}
		return result;
  }

  @MainThread
	@Override
	public void onBusMsg(MessageBus bus, int type, int arg1, int arg2, Object obj) {
    switch (type) {
    case R.id.msg_player_service_connected:
      playing = true;
      break;
    case 2131558544:
      paused = true;
      break;
    // This is the only place where playing and paused return to false, and elapsed time resets
    // along with them.
    case 2131558545:
      elapsedTime = 0;
      playing = paused = false;
      break;
    case R.id.msg_player_service_started:
      // The buffer is kept only when it is large enough, while the header is taken regardless.
      // updateCodecInfo must run after currentInfo is replaced, because it reads the new
      // codecType. modeColor maps codecType 0 to 4 to five resolved values, and any other type to
      // 0.
      if (obj instanceof DataBlock) {
        DataBlock block = (DataBlock) obj;
        if (block.buffer.capacity() >= 8) {
        	waveformBuffer = block.buffer; 
        }
          
        currentInfo = block.header;
        updateCodecInfo(BTReceiver.getCurrentCodecConfig());
        modeColor = currentInfo.codecType == 0 ? Utils.resolveContextResourceId(context, 2130772264) : currentInfo.codecType == 1 ? Utils.resolveContextResourceId(context, 2130772263) : currentInfo.codecType == 2 ? Utils.resolveContextResourceId(context, 2130772265) : currentInfo.codecType == 3 ? Utils.resolveContextResourceId(context, 2130772267) : currentInfo.codecType == 4 ? Utils.resolveContextResourceId(context, 2130772268) : 0;
      }
      break;
    // Drops the waveform back to the placeholder so that later reads no longer use the old block's
    // buffer.
    case 2131558547:
      elapsedTime = 0;
      waveformBuffer = EMPTY_BUFFER;
      break;
    // Masking arg1 to unsigned stops its sign from filling the upper half. For example, arg1 = -1
    // and arg2 = 1 give 0x1FFFFFFFF (8589934591), where a plain OR would give -1.
    case 2131558548:
      // the two ints carry the low and high halves of the value
      elapsedTime = (long) arg2 << 32 | (arg1 & 0xFFFFFFFFL);
      break;
    case 2131558549:
      if (obj instanceof PresetRecord) {
        playbackStats = (PresetRecord) obj;
      }
    	break;
    case R.id.msg_player_track_changed:
      if (obj instanceof Track) {
        // A new track overwrites any title set earlier by message 2131558554, and refreshes the
        // values copied from the track.
        currentTrack = (Track) obj;
        title = currentTrack.title;
        sampleRate = currentTrack.getDurationMs();
        trackLength = currentTrack.npSerial;
      }
      break;
    case R.id.msg_player_playing_state_changed:
      trackNumber = arg1;
      break;
    case R.id.msg_player_playing_state_changed_alt:
      trackNumber = arg1;
      break;
    // Position is always updated, but the title changes only when a String comes with the message.
    case 2131558554:
      position = arg1;
      if (obj instanceof String) {
        title = (String) obj;
      }
      break;
    case 2131558555:
      level = arg1;
      break;
    case 2131558556:
      shuffleMode = arg1;
      break;
    // trackCount feeds the position string in getStateName. defaultText becomes "arg1 / arg2", so
    // 3 and 10 give "3 / 10", or it reverts to the stored text when arg2 is zero.
    case 2131558559:
      trackCount = arg2;
      if (arg2 == 0) {
        defaultText = Utils.emptyIfNull(context.getString(2131230874));
      } else {
        defaultText = arg1 + " / " + arg2;
      }
      break;
    // Advances the shared display mode from 2131558591 to 2131558592, then 2131558593, then
    // 2131558594, then 2131558590. Any other value, including 2131558590, goes back to 2131558591.
    // After that, 2131558557 is posted on the main bus at once.
    case 2131558627:
      switch (UITypedPrefs.track_meta) {
      case 2131558591:
        UITypedPrefs.track_meta = 2131558592;
        break;
      case 2131558592:
        UITypedPrefs.track_meta = 2131558593;
        break;
      case 2131558593:
        UITypedPrefs.track_meta = 2131558594;
        break;
      case 2131558594:
        UITypedPrefs.track_meta = 2131558590;
        break;
      default:
        UITypedPrefs.track_meta = 2131558591;
        break;
      }
      mainBus.postNow(this, 2131558557, 0, 0, null);
    	break;
    // playingCount moves only when arg1 is 1, and both counters stop at zero instead of going
    // negative. For example, arg1 = 1 and arg2 = 0 with both counts at 0 leaves both at 0.
    case 2131558636:
      boolean isPlaying = arg1 == 1;
      boolean isSelected = arg2 == 1;
  		if (isPlaying) {
  			if (isSelected) {
  				playingCount++;
  			} else if (playingCount > 0) {
  				playingCount--;
  			}
  		}
  		if (isSelected) {
  			selectedCount++;
  		} else {
  			if (selectedCount > 0) {
  				selectedCount--;
  			}
  		}
    	break;
    case 2131559112:
    	// Anything that is not a codec config clears the codec text through the null path.
    	if (obj instanceof BluetoothCodecConfig) {
    		updateCodecInfo((BluetoothCodecConfig) obj);
    	} else {
    		updateCodecInfo(null);
    	}
      break;
    default:
      break;
    }
	}
}
