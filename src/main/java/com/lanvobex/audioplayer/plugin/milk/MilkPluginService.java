/*
 * Bridges the player's plugin messages to a native visualizer renderer. Raw little-endian messages
 * are checked against the header size. Message 1 carries an 8-byte handle, which is stored and
 * passed to a callback sink as two 32-bit halves. Message 16 uploads a type-4 message and, while
 * active is set, also asks for a draw range. The static helpers load the native library once and
 * copy preference values into renderer-wide flags.
 */
package com.lanvobex.audioplayer.plugin.milk;

import android.content.Context;
import android.util.Log;

import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.milk.MilkRenderer;
import com.lanvobex.widget.player.UITypedPrefs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;

import unnamed.AudioMath;
import unnamed.BufferSink;
import unnamed.Flags;

@Keep
public class MilkPluginService extends InternalPluginService {
	/**
	 * Last handle received in message 1; it stays zero until such a message arrives.
	 */
	private long handle;
  public boolean active;

  @Keep
  public MilkPluginService(Context context, @NonNull NativePluginInfo info) {
    super(context, info);
  }

  @Override
  public final void onStop() {
	}

  @Override
  public final void onMessage(int msgId, BufferSink bufferSink) {
    switch(msgId) {
      case 16:
        bufferSink.uploadBuffer(AudioMath.newMessage(id, 4, 0, 0));
        // The type-4 upload happens every time, but the draw range is requested only while active
        // is set.
        if(active) bufferSink.drawRange(id, 2, 0, 1, 0, 0, 0);
        break;
    }
  }

	@Override
  public final boolean onRawMessage(byte[] rawMessage, BufferSink bufferSink) {
    ByteBuffer msg = ByteBuffer.wrap(rawMessage).order(ByteOrder.LITTLE_ENDIAN);

    if(msg.capacity() < AudioMath.HEADER_SIZE) {
      Log.e(MilkPluginService.class.getSimpleName(), "bad msg size=" + msg.capacity(), new Exception());
      return false;
    }
    int msgID = msg.getInt(AudioMath.MSG_ID_OFFSET);

    switch(msgID) {
      case 1:
        // A message of any other length is still reported as handled (true) but leaves handle
        // unchanged.
        if(msg.capacity() == AudioMath.HEADER_SIZE + 8) {
          if(msg.getInt(AudioMath.SIZE_OFFSET) != 8) { // 8 = long(handle) size
            return true;
          }
          handle = msg.getLong(AudioMath.DATA_OFFSET);

          if(bufferSink instanceof BufferSink.Callback) {
            BufferSink.Callback c = (BufferSink.Callback)bufferSink;
            // the handle is passed as its low and high 32 bits
            int handleLow = (int)(handle & 0xffffffffL);
            // Example: handle 0x0000000500000007 gives handleLow 7 and handleHigh 5.
            int handleHigh = (int)(handle >>> 32 & 0xffffffffL);
            c.onEvent(2131558548, handleLow, handleHigh, null);
          }
        }
        return true;
      default:
        Log.e("MilkPluginService", "bad msgID=" + msgID, new Exception());
    }
    // Reached only for unknown IDs, after logging.
    return false;
	}

  private static boolean libraryLoaded;

  /** Loads the visualizer renderer's native library ("milk") once; a failure is logged and the app goes on without it. */
  public static synchronized void loadLibrary() {
    if(libraryLoaded) return;
    try {
      System.loadLibrary("milk");
      // Set only after a successful load, so a failed attempt is retried on the next call;
      // synchronized keeps two threads from loading at the same time.
      libraryLoaded = true;
    } catch(Throwable t) {
      Log.e("MilkPluginService", "", t);
    }
  }

  /**
   * Each global flag bit is set from the matching milk_ preference. The values are read when this
   * method is called, so later preference changes need another call.
   */
  public static void applyRendererSettings() {
    MilkRenderer.setLowLatencyMode(Flags.FLAG_DEFAULT);
    MilkRenderer.setGlobalFlag(1, UITypedPrefs.milk_strict);
    MilkRenderer.setGlobalFlag(2, UITypedPrefs.milk_hd);
    MilkRenderer.setGlobalFlag(64, UITypedPrefs.milk_30_fps);
    MilkRenderer.setGlobalFlag(4, UITypedPrefs.milk_crop_aspect);
  }
}
