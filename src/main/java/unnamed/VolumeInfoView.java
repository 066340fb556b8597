/*
 * Builds a styled, multi-section text report of the audio output chain and shows it in the wrapped
 * view. The constructor resolves five theme text appearances once. updateText reads integers and
 * names from the player and DSP state buses and appends them through the append helpers, each of
 * which wraps its text in one of those appearances. onBusMsg reruns updateText in full whenever
 * one of four bus messages arrives. No partial updates are kept between runs.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class VolumeInfoView implements MessageBus.BusMessageListener {
	
	@NonNull
	private View view;

	public boolean enabled;
	
	@NonNull
	public MessageBus bus = MessageBus.NOOP;
	@NonNull
	public MessageBus statusBus = MessageBus.NOOP;

	@NonNull
	public StateBus dspState = StateBus.NULL;
	@NonNull
	public StateBus playerState = StateBus.NULL;

	/**
	 * Attribute indices 0 to 4 match the positions in STYLE_ATTRS, so reordering the array
	 * requires reordering the reads below. Any attribute missing from the theme falls back to the
	 * matching Def style. The TypedArray must be recycled once all five ids are read.
	 */
	@SuppressLint("ResourceType")
	public VolumeInfoView(Context context, AttributeSet attrs,  @NonNull View view) {
		this.view = view;

		final int[] STYLE_ATTRS = {
			R.attr.sqtInfoText,
			R.attr.sqtInfoValue,
			R.attr.sqtInfoHeader,
			R.attr.sqtInfoLabel,
			R.attr.sqtInfoMono,
		};
		TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS);
		textStyleRes   = a.getResourceId(0, R.style.sqtInfoTextDef);
		valueStyleRes  = a.getResourceId(1, R.style.sqtInfoValueDef);
		headerStyleRes = a.getResourceId(2, R.style.sqtInfoHeaderDef);
		labelStyleRes  = a.getResourceId(3, R.style.sqtInfoLabelDef);
		monoStyleRes   = a.getResourceId(4, R.style.sqtInfoMonoDef);
		a.recycle();
	}

	public final void updateText() {
		Context context = view.getContext();
		SpannableStringBuilder sb = new SpannableStringBuilder();

	// The whole report is built only when the player state reports this state. Otherwise the text
	// is replaced by the single not-opened message.
	if (playerState.hasState(2131558560)) {
		int systemSampleRate = playerState.getStateIndex(2131558574);
		int systemFlags = playerState.getStateIndex(2131558578);
		Track track = (Track) playerState.getStateValue(R.id.state_player_track);

		appendHeader(context, sb, R.string.si_output_title);
		// A missing track and a track without a genre both print "?", so the title line is never
		// empty.
		if (track != null) {
			if (track.genre != null) {
				appendValue(context, sb, track.genre);
			} else {
				sb.append("?");
			}
		} else {
			sb.append("?");
		}
		sb.append("\n");

		if (track != null) {
			if (track.codec != null) {
				appendText(context, sb, track.codec);
				sb.append(' ');
			}
			appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_bits_s), track.bitsPerSample));
			sb.append(' ');
			appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_sample_rate_s),
					DataUtils.formatSampleRate(track.trackSampleRate)
			));
			sb.append(" ");
			// Bitrate is shown in thousands using integer division, so 320500 becomes 320.
			appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_bitrate_s), track.bitRate / 1000));
			sb.append("\n");

			appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_channels_s), track.trackChannels));
			if (track.isGapless) {
				sb.append("\n");
				appendText(context, sb, context.getString(R.string.si_output_gapless_enabled_s));
			}
			sb.append("\n");

			sb.append("\n");
			appendHeader(context, sb, R.string.si_dsp_title);

			// Compares the track rate with the system output rate. If they differ, for example
			// 44100 against 48000, the converter section is printed with "44.1 ➔ 48"-style rates.
			// If they are equal, only the bit-perfect line is shown.
			if (track.trackSampleRate != systemSampleRate) {
				int srcUsed = dspState.getStateIndex(2131558693);
				String[] srcNames = context.getResources().getStringArray(R.array.src_engines);
				// An engine index that is negative or past the end of src_engines skips both the
				// engine name and the stage count. The rate conversion line below is still
				// printed.
				if (srcUsed >= 0 && srcUsed < srcNames.length) {
					appendValue(context, sb, srcNames[srcUsed]);
					sb.append("\n");
					int stages = dspState.getStateIndex(2131558694);
					// The stage value is shown divided by ten with integer division, so 35 prints
					// as 3.
					appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_engine_stages_s), stages / 10));
					sb.append("\n");
				}
				appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_sample_rate_s),
						DataUtils.formatSampleRate(track.trackSampleRate)
				));
				sb.append(" \u2794 ");
				appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_sample_rate_s),
						DataUtils.formatSampleRate(systemSampleRate)
				));
				sb.append("\n");
			} else {
				sb.append(context.getString(R.string.si_bit_perfect_s));
				sb.append("\n");
			}
			sb.append("\n");
		}

		appendHeader(context, sb, R.string.si_bitperfect_title);
		appendValue(context, sb, UiUtils.formatOne(context.getString(R.string.si_bits_s), "Float64/32"));
		sb.append('\n');
		appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_sample_rate_s),
				DataUtils.formatSampleRate(systemSampleRate)));
		sb.append("\n");
		// Compared by identity against the NULL default, so the name lookup is skipped when no DSP
		// bus has been attached.
		if (dspState != StateBus.NULL) {
			appendText(context, sb, dspState.getStateName(2131558696));
		}
		sb.append("\n");
		appendLabel(context, sb, context.getString(R.string.si_volume_control_s));
		// 0x80 is tested before 0x10, so a value with both bits set, such as 0x90, reports
		// "Float32 DVC" and not "DVC".
		if ((systemFlags & 0x80) != 0) {
			appendText(context, sb, "Float32 DVC");
		} else if ((systemFlags & 0x10) != 0) {
			appendText(context, sb, "DVC");
		} else {
			sb.append(context.getString(R.string.si_volume_control_external_s));
		}
		if ((systemFlags & 0x800) != 0) {
			sb.append(", ");
			appendText(context, sb, "Volume Provider");
		}
		// Only a positive count adds the custom-levels suffix. Zero or negative leaves the
		// volume-control line unchanged.
		int dspTail = dspState.getStateIndex(2131558698);
		if (dspTail > 0) {
			sb.append(", ");
			appendText(context, sb, "Custom Levels (" + dspTail + ")");
		}
		sb.append("\n");

		int peakOut = playerState.getStateIndex(2131558575);
		appendLabel(context, sb, context.getString(R.string.si_volume_s));
		int internalLevel = playerState.getStateIndex(R.id.sr_it);
		appendText(context, sb, Integer.toString(playerState.getStateIndex(R.id.ch_it)));
		appendText(context, sb, "x (");
		// Divides the level by the system sample rate, scales it by 1000 and adds 0.5 before the
		// int cast to round. For example, 24000 at 48000 gives 500.5, which becomes 500.
		appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_db_s),
				(int) ((float) internalLevel / systemSampleRate * 1000.0F + 0.5F)));
		sb.append(", ");
		appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_dbfs_s), internalLevel));
		appendText(context, sb, ")");
		sb.append('\n');

		appendLabel(context, sb, context.getString(R.string.si_peak_level_s));
		// A peak of zero or below prints "~" instead of a dB figure. The same rule is used for the
		// system peak further down.
		if (peakOut > 0) {
			appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_db_s), peakOut));
		} else {
			sb.append("~");
		}
		sb.append("\n");

		sb.append("\n");

		int routing = playerState.getStateIndex(2131558579);
		int visualization = dspState.getStateIndex(2131558695);
		// The visualization block needs a positive mode index and a routing value of 1 or 6.
		// Because the index is positive, only the upper bound against entries_viz_mode still needs
		// checking.
		if (visualization > 0 &&
				(routing == 1 || routing == 6)) {
			String[] vizNames = context.getResources().getStringArray(R.array.entries_viz_mode);
			if (visualization < vizNames.length) {
				appendHeader(context, sb, R.string.si_visualization_s);
				sb.append(vizNames[visualization]);
				sb.append("\n");
				sb.append("\n");
			}
		}

		appendHeader(context, sb, R.string.si_system_title);
		String device = playerState.getStateName(2131558581);
		if (device != null) {
			appendValue(context, sb, device);
		} else {
			sb.append("?");
		}
		sb.append("\n");

		String mixer = playerState.getStateName(2131558583);
		if (mixer != null) {
			appendText(context, sb, mixer);
			sb.append("\n");
		}

		int pbLatency = playerState.getStateIndex(2131558584);
		int pbFrames = playerState.getStateIndex(2131558585);
		// The frame count goes into the format unchanged, while the latency value passes through
		// formatSampleRate before being substituted.
		appendText(context, sb, UiUtils.formatVarargs(context.getString(R.string.si_buffer_count_and_ms),
				pbFrames,
				DataUtils.formatSampleRate(pbLatency))
		);
		sb.append("\n");

		appendLabel(context, sb, context.getString(R.string.si_system_output_flags_s));
		// Prints the raw flags in upper-case hex followed by a space, for example "0x90 ". The
		// decoded names follow in the same monospace style.
		appendMono(context, sb, "0x" + Integer.toHexString(systemFlags).toUpperCase(Locale.ROOT) + " ");
		StringBuilder flagsBuilder = new StringBuilder();
		// Tracks whether any name has been written yet, so each later name is preceded by exactly
		// one space and the list never starts with one.
		boolean writtenFlag = false;
		if ((systemFlags & 0x10) != 0) {
			flagsBuilder.append("ALWAYS_UNITY_GAIN");
			writtenFlag = true;
		}
		if ((systemFlags & 0x20) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("NO_HEADROOM_GAIN");
			writtenFlag = true;
		}
		if ((systemFlags & 0x40) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("NO_EQU");
			writtenFlag = true;
		}
		if ((systemFlags & 0x80) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("FLT_EXTENDED_DYN_RANGE");
			writtenFlag = true;
		}
		if ((systemFlags & 0x100) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("PAUSE_FAST_VOLUME");
			writtenFlag = true;
		}
		if ((systemFlags & 0x200) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("SEEK_FAST_VOLUME");
			writtenFlag = true;
		}
		if ((systemFlags & 0x400) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("TRACK_CHANGE_FAST_VOLUME");
			writtenFlag = true;
		}
		if ((systemFlags & 0x800) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("NEEDS_VOLUME_PROVIDER");
			writtenFlag = true;
		}
		if ((systemFlags & 0x1000) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("CUSTOM_MASTER_VOLUME");
			writtenFlag = true;
		}
		if ((systemFlags & 0x4000) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("TRACK_PLAYBACK");
			writtenFlag = true;
		}
		if ((systemFlags & 0x8000) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("NEEDS_VOL_UI");
			writtenFlag = true;
		}
		// This is the last flag tested, so writtenFlag is not updated after it. For 0x90 the list
		// reads "ALWAYS_UNITY_GAIN FLT_EXTENDED_DYN_RANGE".
		if ((systemFlags & 0x40000) != 0) {
			if (writtenFlag) flagsBuilder.append(" ");
			flagsBuilder.append("OEM_HIRES_VARIANT");
		}
		appendMono(context, sb, flagsBuilder);
		sb.append("\n");

		appendLabel(context, sb, context.getString(R.string.si_peak_level_s));
		int peakSystem = playerState.getStateIndex(2131558586);
		if (peakSystem > 0) {
			appendText(context, sb, UiUtils.formatOne(context.getString(R.string.si_db_s), peakSystem));
		} else {
			sb.append("~");
		}
		sb.append("\n");

		sb.append("\n");

		appendHeader(context, sb, 2131231441);
		String deviceCode = playerState.getStateName(2131558587);
		if (deviceCode != null) {
			// Prefer a localized device name when the app defines one for this code
			int identifier = context.getResources()
					.getIdentifier("device_" + deviceCode, "string", context.getPackageName());
			// getIdentifier returns 0 when no "device_" string resource exists for the code, and
			// the raw code is printed in that case.
			appendValue(context, sb, identifier != 0 ? context.getString(identifier) : deviceCode);
		}
		String deviceInfo = playerState.getStateName(2131558589);
		// The detail and its suffix are printed only when deviceInfo is non-empty. The suffix goes
		// on the same line after a space, even when the detail itself was empty.
		if (UiUtils.isNotEmpty(deviceInfo)) {
			sb.append("\n");
			appendText(context, sb, deviceInfo);
			String deviceDetail = playerState.getStateName(2131559128);
			if (UiUtils.isNotEmpty(deviceDetail)) {
				sb.append("\n");
				appendText(context, sb, deviceDetail);
			}
			String deviceDetailSuffix = playerState.getStateName(2131559129);
			if (UiUtils.isNotEmpty(deviceDetailSuffix)) {
				sb.append(" ");
				appendText(context, sb, deviceDetailSuffix);
			}
		}
	} else {
		sb.append(context.getString(R.string.si_output_file_not_opened_s));
	}
	// Only a TextView receives the text, and its parent is asked to re-layout for the new length.
	// For any other view the built text is dropped.
	if (view instanceof TextView) {
		((TextView) view).setText(sb);
		((ViewGroup) view.getParent()).requestLayout();
	}
}

	/**
	 * Records the length before appending so the span covers exactly the new text. A null value
	 * appends nothing and leaves a zero-length span. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
	 * later at either edge out of this style.
	 */
	private static void appendSpan(@NonNull SpannableStringBuilder sb,
								   @Nullable CharSequence value,
								   @NonNull Object what) {
		final int start = sb.length();
		sb.append(value == null ? "" : value);
		sb.setSpan(what, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Styles for used spans in StringBuilder.
	 */
    private int headerStyleRes;
    private int valueStyleRes;
    private int textStyleRes;
    private int monoStyleRes;
    private int labelStyleRes;

	/**
	 * Headers and labels end their own line, while values, text and mono runs leave line breaks to
	 * the caller.
	 */
	private void appendHeader(Context context, @NonNull SpannableStringBuilder sb, int value) {
		appendSpan(sb, context.getString(value), new TextAppearanceSpan(context, headerStyleRes));
		sb.append("\n");
	}

	private void appendValue(Context context, @NonNull SpannableStringBuilder sb, @NonNull String value) {
		appendSpan(sb, value, new TextAppearanceSpan(context, valueStyleRes));
	}

	private void appendText(Context context, @NonNull SpannableStringBuilder sb, CharSequence value) {
		appendSpan(sb, value, new TextAppearanceSpan(context, textStyleRes));
	}

	private void appendMono(Context context, @NonNull SpannableStringBuilder sb, CharSequence value) {
		appendSpan(sb, value, new TextAppearanceSpan(context, monoStyleRes));
	}

	private void appendLabel(Context context, @NonNull SpannableStringBuilder sb, String value) {
		appendSpan(sb, value, new TextAppearanceSpan(context, labelStyleRes));
		sb.append('\n');
	}

	/**
	 * BusMessageListener implementation
	 */
	@Override
	public final void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object extra) {
		// Each of these four messages rebuilds the whole report. The arguments and extra are not
		// read, and any other message is ignored.
		switch (msg) {
			case R.id.msg_player_service_connected :
			case R.id.msg_player_service_started :
			case R.id.msg_player_track_changed :
			case 2131559112 :
				updateText();
			break;
		}
	}
}
