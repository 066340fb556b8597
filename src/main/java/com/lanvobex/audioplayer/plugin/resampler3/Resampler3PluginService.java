/*
 * Sends resampler settings from shared preferences to a native plugin as one 8-byte parameter
 * message. It rereads the preferences before each send so that later changes reach the pipeline,
 * and message 16 triggers a send without the apply message.
 */
package com.lanvobex.audioplayer.plugin.resampler3;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

import java.nio.ByteBuffer;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;

import unnamed.AudioMath;
import unnamed.BufferSink;
import unnamed.UiUtils;

public class Resampler3PluginService extends InternalPluginService {
  public int resamplerType;
  public int dither;
  public int cutoff;

  @NonNull
  private final SharedPreferences prefs;

  @Keep
  public Resampler3PluginService(Context context, @NonNull NativePluginInfo info) {
    super(context, info);
    prefs = (SharedPreferences) UiUtils.assertNonNull(((Application)this.context.getApplicationContext()).getSystemService("__prefs"));

    loadPrefs(UiUtils.assertNonNull(prefs));
  }

  @Override
  public final void onStop() {
  }

  private void loadPrefs(@NonNull SharedPreferences prefs) {
    resamplerType = ((prefs.getInt("resampler_type", 0)) & 1);
    // << binds tighter than &, so this is (d << 8) & 0xf00. The low four bits of the preference
    // move to bits 8 to 11, so 3 becomes 0x300, which leaves bit 0 free for resamplerType.
    dither = (((prefs.getInt("dither", 0)) << 8) & 0x0f << 8);
    cutoff = prefs.getInt("resampler_cutoff", 970);
  }
	
	public final void sendParams(BufferSink bufferSink, boolean apply) {
    loadPrefs(UiUtils.assertNonNull(prefs));

		ByteBuffer msg = AudioMath.newMessage(id, 1, AudioMath.PARAM_OFFSET, 8);
    // Packs both fields into one int: type 1 with dither 3 gives 0x301. The float written after it
    // turns the default cutoff of 970 into 0.97.
    msg.putInt(resamplerType | dither);
    msg.putFloat(cutoff / 1000.f);

    bufferSink.uploadBuffer(msg);
    // The type-2 message follows the parameter upload and is sent only when apply is true.
    if(apply) bufferSink.uploadBuffer(AudioMath.newMessage(id, 2, 0, 0));
	}
	
	@Override
  public final void onMessage(int msgId, BufferSink bufferSink) {
		switch(msgId) {
			case 16:
        sendParams(bufferSink, false);
				break;
    }
  }

}
