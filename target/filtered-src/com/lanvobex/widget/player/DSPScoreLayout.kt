package com.lanvobex.widget.player

import shared.Attrs
import shared.AudioFileType
import shared.BitUtils
import shared.DspPrefs
import shared.FastLayoutParams
import shared.LogUtils
import shared.OutputMode
import shared.PipelineInfo
import shared.SampleFormats
import shared.ScoreChildListener
import shared.ScoreLabel
import shared.ScoreTextView
import shared.ThrottleState
import shared.TrackState

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.common.BaseActivity
import com.lanvobex.audioplayer.player.AudioPlatform
import com.lanvobex.dsp.data.Band
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper
import com.lanvobex.widget.app.PseudoAlertDialog
import com.lanvobex.widget.base.FastLayout

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Shows two scores: score1 comes from the pipeline, output and track state, and score2 from the
 * DSP state. Both are recomputed on the bus messages handled in onBusMsg.
 */
class DSPScoreLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
                                              ) : FastLayout(context, attrs, defStyle, defStyleRes), ScoreChildListener, MsgBusSubscriber {

  /**
   * While true, attach and detach skip bus subscribe and unsubscribe, so a temporary detach keeps
   * the existing subscriptions.
   */
  var temporaryDetached: Boolean = false

  var dspStateBus: StateBus = StateBus.NULL
  var dspMsgBus: MsgBus = MsgBus.NOOP
  var playerStateBus: StateBus = StateBus.NULL
  var playerMsgBus: MsgBus = MsgBus.NOOP

  private var firstUpdate = false
  private var lastScore1: Int = 0
  private var lastScore2: Int = 0

  private var scoreText1: ScoreTextView? = null
  private var scoreText2: ScoreTextView? = null

  init {
    var array = context.obtainStyledAttributes(attrs, Attrs.scoreLayout, defStyle, defStyleRes)
    array.getResourceId(3, R.style.AccentedText)
    array.getResourceId(2, R.style.Text)
    array.getResourceId(0, R.style.HeadText)
    array.getResourceId(1, R.style.SubheadText)
    array.getResourceId(4, R.style.Hint)
    array.recycle()
  }

  /**
   * Both scores stay 0 when pipeline info or track is missing. score2 also stays 0 while DSP is
   * disabled. Each score is clamped to be non-negative.
   */
  private fun refreshScores() {
    val dsp = dspStateBus
    val player = playerStateBus

    var pipelineInfo = playerStateBus.getObjectState(R.id.state_player_pipeline_info) as PipelineInfo?
    val track = playerStateBus.getObjectState(R.id.state_player_track) as TrackState?

    var score1 = 0
    if(pipelineInfo != null) {
      val outputInfo = pipelineInfo.outputInfo
      val pipelineSampleRate = pipelineInfo.sampleRate
      val decodedFormat = pipelineInfo.format
      val outputRate = pipelineInfo.outputSampleRate
      if(track != null) {
        val pipelineFlags = pipelineInfo.flags
        val pipelineFlags2 = pipelineInfo.flags2

        score1 += if(AudioPlatform.capabilities.isOffloadSupported()) 6 else 0

        score1 += if(pipelineFlags and 0x2000000L != 0L) 3 else 0
        score1 += if(pipelineFlags and 0x800000L != 0L) 5 else 0
        score1 += if(pipelineFlags and 0x1000000L != 0L) 10 else 0

        score1 += if(pipelineFlags and 0x20L != 0L) 3 else 0
        score1 += if(pipelineFlags and 0x20000000L != 0L) 3 else 0

        score1 += if(pipelineFlags2 and 0x1000000000000000L != 0L) 3 else 0

        val outputType = outputInfo.type
        val pluginInfo = outputInfo.pluginInfo

        if(LogUtils.isValidType(outputType)) {
          if(outputType == 0) {
            score1 += 5
          } else if(outputType == 3) {
            if(pluginInfo.uniq_name == "com.lanvobex.audioplayer/output.usbx") {
              score1 += Integer.bitCount(pipelineInfo.channelMask and 0x3FF03FF0) / 2
            }
          }
        }

        when(pipelineInfo.inputFormat) {
          in 22..30 -> score1 += 5
        }
        when(decodedFormat) {
          in 22..30 -> score1 += 5
        }

        val outputMode = pipelineInfo.outputMode
        if(outputMode == OutputMode.HARDWARE || outputMode == OutputMode.FIXED) {
          score1 += 5
        }

        // The sign of the rate picks the reference: positive rates are measured against
        // log2Ceil(16), negative ones against log2Ceil(1048576). Each power-of-two step is worth
        // 0.75 points, rounded.
        val nearestPow2: Int = BitUtils.log2Ceil(BitUtils.normalizeRate(pipelineSampleRate))
        if(nearestPow2 > 0) {
          if(pipelineSampleRate > 0) {
            val maxRatePow2: Int = BitUtils.log2Ceil(16)
            score1 += ((nearestPow2 - maxRatePow2) * 0.75F).roundToInt()
          } else if(pipelineSampleRate < 0) {
            val maxRatePow2: Int = BitUtils.log2Ceil(1048576)
            score1 += ((nearestPow2 - maxRatePow2) * 0.75F).roundToInt()
          }
        }

        // An exact pipeline/output rate match earns 11. A mismatch flagged by 0x4000000 earns only
        // 5 plus a rate adjustment.
        if(pipelineSampleRate == outputRate) {
          score1 += 11
        } else if(pipelineFlags and 0x4000000L != 0L) {
          score1 += 5
          if(outputRate < 0) {
            val nearestPow2: Int = BitUtils.log2Ceil(BitUtils.normalizeRate(outputRate))
            if(nearestPow2 > 0) {
              val maxRatePow2: Int = BitUtils.log2Ceil(1048576)
              score1 += (nearestPow2 - maxRatePow2) / 2
            }
          }
        }

        score1 += if(pipelineFlags and 0x8000000L != 0L) 10 else 0

        val trackRate: Int = track.rate
        if(trackRate == pipelineSampleRate) {
          score1 += 11
        }

        val trackFormat = track.format
        var formatBits: Int
        // Formats 22..30 fix formatBits at 1 and add a flat 4. Other formats fall back to
        // SampleFormats.bitsOf when the track reports no bit depth, so 24 bits adds 3.
        when(trackFormat) {
          in 22..30 -> {
            formatBits = 1
            score1 += 4
          }
          else -> {
            formatBits = track.formatBits
            if(formatBits <= 0) {
              formatBits = SampleFormats.bitsOf(trackFormat)
            }
            score1 += formatBits / 8
          }
        }

        if(SampleFormats.bitsOf(decodedFormat) >= formatBits) {
          score1 += 10
        }

        score1 += if(track.lossless) 3 else 0

        val fileTypeId = track.fileTypeId
        val fileType = AudioFileType.findType(fileTypeId) ?: AudioFileType.findType(track.fallbackFileTypeId)
        if(fileType != null) {
          score1 += fileType.weight

          if(fileType == AudioFileType.TYPE_MP4 || fileType == AudioFileType.TYPE_M4A) {
            track.codec?.also { codec ->
              if(" alac".contains(codec)) {
                score1 += AudioFileType.TYPE_APE.weight
              }
            }
          }
        }

        val uniqName = pluginInfo.uniq_name
        when(uniqName) {
          "com.lanvobex.audioplayer/output.athd" -> score1 += 5
          "com.lanvobex.audioplayer/output.aa" -> score1 += 3
          "com.lanvobex.audioplayer/output.usbx" -> score1 += 5
        }

        if(outputRate > 0) {
          // A resolved rate of 0 skips both rate penalties.
          var outputSampleRate = Math.abs(player.getIntState(R.id.state_player_output_resolved_sample_rate))
          if(outputSampleRate != 0) {
            if(outputSampleRate < outputRate) {
              // For example, output 96000 resolved to 44100 gives 96000/44100*3 = 6.53, which
              // ceils to 7. The penalty is capped at 24, reached at a ratio of 8.
              val step: Int = ceil((outputRate.toFloat() / outputSampleRate * 3).toDouble()).toFloat().toInt()

              val score = if(step > 24) 24 else step

              score1 -= score
            }

            if(outputSampleRate != outputRate) {
              // For example, 96000 vs 88200: 96000 is a multiple of 48000 and 88200 is not, so 8
              // is subtracted.
              if((outputRate % 48000 == 0) != (outputSampleRate % 48000 == 0)) { // 48k family mismatch
                score1 -= 8
              }
            }
          }

          val outputFormat: Int = player.getIntState(R.id.state_player_output_resolved_format)
          // -1 means no resolved format, and both bit-depth penalties are skipped.
          if(outputFormat != -1) {
            val outBits: Int = SampleFormats.bitsOf(outputFormat)
            if(outBits < SampleFormats.bitsOf(decodedFormat)) {
              score1 -= 6
            }
            if(outBits < formatBits) {
              score1 -= 6
            }
          }
        }

        if(score1 < 0) {
          score1 = 0
        }
      }
    }


    var score2 = 0

    if(pipelineInfo != null && track != null && dsp.getBooleanState(R.id.dsp_enabled)) {
      val flags = pipelineInfo.flags
      val flags2 = pipelineInfo.flags2

      score2 += if(flags and 0x4000000L != 0L) 15 else 0

      score2 += if(flags2 and 0x80000000L != 0L) 5 else 0
      score2 += if(flags and 0x2000000L != 0L) 15 else 0

      val outputName: String? = pipelineInfo.outputInfo.name
      if(!outputName.isNullOrEmpty()) {
        score2 += 10
      }

      val trackSampleRate = track.rate
      val pipelineSampleRate = pipelineInfo.sampleRate
      val hasDSPResampling = trackSampleRate != pipelineSampleRate
      score2 += if(hasDSPResampling) 3 else 0

      score2 += if(hasDSPResampling && DspPrefs.resamplerMode.value != 0) 3 else 0

      val maxInternalRate = 48000
      if(pipelineSampleRate > maxInternalRate) {
        // For example, 192000 adds 4 and 96000 adds 2. Rates up to 48000 add nothing here.
        score2 += pipelineSampleRate / maxInternalRate
      } else if(pipelineSampleRate < 0) {
        score2 += pipelineSampleRate / BitUtils.rateScale(1048576)
      }

      score2 += if(flags and 0x80L != 0L) 5 else 0

      score2 += if(flags and 0x10L != 0L) 5 else 0

      val isUsingPrestige = flags and 0x10L != 0L
      if(isUsingPrestige && dsp.getBooleanState(R.id.dsp_dvc_vol_compensation)) {
        score2 += 2
      }

      if(dsp.getBooleanState(R.id.dsp_limiter_enabled)) {
        score2 += 3
      }

      if(dsp.getBooleanState(R.id.dsp_tempo_enabled)) {
        score2 += 2
      }

      if(dsp.getBooleanState(R.id.dsp_mono_enabled)) {
        score2 += 1
      }

      if(dsp.getBooleanState(R.id.dsp_platform_fx_enabled)) {
        score2 += 3
      }

      if(dsp.getBooleanState(R.id.dsp_reverb_enabled)) {
        // The parameter is clamped to 0..0.5, so reverb adds at most 4.
        val value: Float = dsp.getFloatState(R.id.dsp_reverb_param5).coerceIn(0F, 0.5F)
        score2 += (value * 8F).roundToInt()
      }

      if(dsp.getFloatState(R.id.dsp_balance) != 0.5F) {
        score2 += 1
      }

      val eqEnabled = dsp.getBooleanState(R.id.dsp_eq_enabled)
      val toneEnabled = dsp.getBooleanState(R.id.dsp_tone_enabled)

      val parametric = dsp.getBooleanState(R.id.dsp_eq_parametric)

      if(toneEnabled) {
        val toneBands = dsp.getObjectState(R.id.dsp_tone_live_bands_snapshot) as Array<Band>?
        if(toneBands != null && toneBands.size >= 2) {
          // The caps give at most 11 points for the first band (0.75*15 = 11.25) and 5 for the
          // second. Gain sign is ignored.
          score2 += (abs(toneBands[0].gain).coerceIn(0F, 0.75F) * 15F).roundToInt()
          score2 += (abs(toneBands[1].gain).coerceIn(0F, 0.5F) * 10F).roundToInt()
        }
      }

      // EQ
      if(eqEnabled) {
        val eqBands = (dsp.getObjectState(R.id.dsp_eq_live_bands_snapshot) as Array<Band>?)
        if(eqBands != null) {
          var eqScore = 0F
          var prevFilterType = 0
          var prevIndex = -1
          // prevFilterType starts at 0, so a leading band of type 0 is never counted. A counted
          // band with non-zero gain earns 1.8, plus 1.5 for a non-default Q and 2.25 for a new
          // index when parametric. For example, three parametric bands with distinct types and
          // indices and Q 1.5 give 3*(1.8+2.25) = 12.15, which rounds to 12.
          for(rule: Band in eqBands) {
            // only bands whose filter type differs from the previous counted one
            if(rule.filterType() != prevFilterType) {
              if(rule.gain != 0F) {
                eqScore += 1.8F

                if(parametric && rule.q() != 1.5F) {
                  eqScore += 1.5F
                }

                if(parametric && rule.index() != prevIndex) {
                  eqScore += 2.25F
                }
                prevIndex = rule.index()
              }
              prevFilterType = rule.filterType()
            }
          }

          score2 += eqScore.roundToInt()
        }
      }

      score2 += if(dsp.getFloatState(R.id.dsp_preamp) != 0F) 2 else 0

      val stereoFx = dsp.getFloatState(R.id.dsp_stereo_fx)
      score2 += if(stereoFx > 0F) 1 else 0
      // With stereoFx 0.5 this adds 1 above plus round(1.5) = 2 here. Negative values subtract.
      score2 += (stereoFx * 3F).roundToInt()

      val eqPresetDeviceAddress = dsp.getStringState(R.id.dsp_eq_preset_device_address)

      score2 += if(eqPresetDeviceAddress.isNullOrEmpty()) 0 else 4

      // Only preset type 0 qualifies for this bonus. Types 10 and 20 are scored below.
      if(dsp.getBooleanState(R.id.dsp_eq_preset_rename_allowed) && dsp.getIntState(R.id.dsp_eq_preset_type) == 0
         && !dsp.getStringState(R.id.dsp_eq_preset_name).isNullOrEmpty()) {
        score2 += 10
      }

      score2 += if(LogUtils.isValidType(dsp.getIntState(R.id.dsp_eq_preset_device))) 5 else 0

      score2 += when(dsp.getIntState(R.id.dsp_eq_preset_type)) {
        10 -> 5
        20 -> 7
        else -> 0
      }

      score2 += if(DspPrefs.filterMode.value != 0) 2 else 0
      score2 += if(DspPrefs.processingMode.value != 0) 3 else 0
      score2 += if(DspPrefs.antiAliasing.value) 2 else 0
      score2 += if(DspPrefs.linearityCorrection.value) 2 else 0
      score2 += if(DspPrefs.boostLevel.value > 0) 2 else 0
      score2 += if(DspPrefs.smoothingLevel.value > 0) 2 else 0

      score2 += if(DspPrefs.ditherMode.value != 0) 1 else 0
      score2 += if(DspPrefs.noiseShaping.value != 0) 1 else 0

      score2 += if(DspPrefs.softClipping.value) 1 else 0
      score2 += if(DspPrefs.dcBlocking.value) 1 else 0

      score2 += if(DspPrefs.highPrecision.value) 1 else 0

      score2 += if(DspPrefs.ldcProcessing.value) 1 else 0
      score2 += if(DspPrefs.ldcExtended.value) 1 else 0

      val outputMode: OutputMode? = pipelineInfo.outputMode
      if(outputMode == OutputMode.CUSTOM || outputMode == OutputMode.NORMAL_SOFTWARE) {
        score2 += 5
      }

      if(score2 < 0) {
        score2 = 0
      }
    }


    val ts = SystemClock.uptimeMillis()
    val firstUpdate = firstUpdate
    val lastScore1 = lastScore1
    val lastScore2 = lastScore2
    val score1Changed = score1 != lastScore1
    val score2Changed = score2 != lastScore2
    // animate on a fresh view only if no score view was refreshed during the last minute
    val over = !firstUpdate && (ThrottleState.lastUpdate == 0L || ts - ThrottleState.lastUpdate >= 60_000)
    // Stamped on every refresh, including ones that change nothing, so frequent refreshes keep
    // "over" false for newly attached views.
    ThrottleState.lastUpdate = ts
    this.firstUpdate = true
    // subtleUpdates is true on the first refresh or when the score changed, so unchanged scores
    // are not rewritten afterwards. After the opening, only a change from a non-zero previous
    // score animates.
    updateScore(scoreText1, score1, over || (lastScore1 != 0 && score1Changed), !firstUpdate || score1Changed)
    updateScore(scoreText2, score2, over || (lastScore2 != 0 && score2Changed), !firstUpdate || score2Changed)

    this.lastScore1 = score1
    this.lastScore2 = score2
  }

  /**
   * The OrThrow lookups throw when the bus cannot be resolved from the context. Scores are
   * computed right after subscribing so the view does not wait for a message.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if(!temporaryDetached) {
      var ctx: Context = context
      dspStateBus = StateBusHelper.fromContextMainThOrThrow(ctx, R.id.bus_dsp)
      dspMsgBus = dspStateBus.getStateMsgBus()
      dspMsgBus.subscribe(this)

      playerStateBus = StateBusHelper.fromContextMainThOrThrow(ctx, R.id.bus_player)
      playerMsgBus = playerStateBus.getStateMsgBus()
      playerMsgBus.subscribe(this)

      refreshScores()
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if(!temporaryDetached) {
      // Swapping in NOOP makes any later unsubscribe, including a second detach, act on an inert
      // bus.
      dspMsgBus.unsubscribe(this)
      dspMsgBus = MsgBus.NOOP
      playerMsgBus.unsubscribe(this)
      playerMsgBus = MsgBus.NOOP
    }
  }

  override fun onStartTemporaryDetach() {
    temporaryDetached = true
  }

  override fun onFinishTemporaryDetach() {
    temporaryDetached = false
  }

  /**
   * Children are added as two labels followed by two score texts. Only the second score uses a 250
   * ms animation.
   */
  override fun onFinishInflate() {
    super.onFinishInflate()

    addView(ScoreLabel(context, null, R.attr.PopupDSPInfoScoreLabel1, 0),
        FastLayoutParams(context, null, R.attr.PopupDSPInfoScoreLabel1, 0))
    addView(ScoreLabel(context, null, R.attr.PopupDSPInfoScoreLabel2, 0),
        FastLayoutParams(context, null, R.attr.PopupDSPInfoScoreLabel2, 0))
    addView(ScoreTextView(context, R.attr.PopupDSPInfoScoreText1).also { scoreText1 = it },
        FastLayoutParams(context, null, R.attr.PopupDSPInfoScoreText1, 0))
    addView(ScoreTextView(context, R.attr.PopupDSPInfoScoreText2).also {
      it.animationDuration = 250L
      scoreText2 = it
    }, FastLayoutParams(context, null, R.attr.PopupDSPInfoScoreText2, 0))
  }

  override fun onChildClick(child: View): Int {
    when(child.id) {
      R.id.score_label1 -> {
        // The hint is shown only when the context resolves to a BaseActivity.
        val act = AUtils.findActivity(context) as BaseActivity?
        if(act != null) {
          PseudoAlertDialog.Builder(act).setMessage(R.string.fidelity_scrore_hint).show()
        }
      }
      R.id.score_label2 -> {
        val act = AUtils.findActivity(context) as BaseActivity?
        if(act != null) {
          PseudoAlertDialog.Builder(act).setMessage(R.string.dsp_score_hint).show()
        }
      }
    }
    return 2
  }

  override fun getChildKind(child: View): Int {
    return 1
  }

  override fun onBusMsg(bus: MsgBus?, msgId: Int, arg1: Int, arg2: Int, obj: Any?) {
    // All other messages are ignored.
    when(msgId) {
      R.id.msg_dsp_started, R.id.msg_pipeline_started,
      R.id.msg_player_service_connected,
      R.id.msg_player_track_changed, R.id.msg_player_output_meta_changed,
      R.id.msg_player_output_info_changed -> {
        refreshScores()
      }
    }
  }

  companion object {
    /**
     * When subtleUpdates is false, nothing is touched. Values of 0 or below show "-". A null view
     * is a no-op on every path.
     */
    @JvmStatic fun updateScore(view: ScoreTextView?, value: Int, animate: Boolean, subtleUpdates: Boolean) {
      if(subtleUpdates) {
        // don't display "0"
        if(value > 0) {
          if(animate) {
            if(view == null) {
              return
            }

            val text = value.toString()
            // pending text differs: cancel the running animation and the pending runnable
            if(view.pendingText != text) {
              view.textAnimation?.also { anim ->
                view.textAnimation = null
                anim.cancel()
              }
              view.pendingRunnable?.also { runnable ->
                view.pendingRunnable = null
                view.removeCallbacks(runnable)
              }

              // Without a displayed value, the count starts from 75%..85% of the target. For
              // example, a target of 40 starts between 30 and 34.
              val currentValue: Int = view.displayedValue ?: ((value * (Random.nextDouble() * 0.09999999999999998 + 0.75)).toInt()
                  .let {if(it == value) (if(value > 0) it - 1 else if(value < 0) it + 1 else it) else it })
              // start value equals the target: set the text immediately
              if(currentValue == value) {
                view.pendingText = null
                view.pendingRunnable?.also { runnable ->
                  view.pendingRunnable = null
                  view.removeCallbacks(runnable)
                }

                view.clearPending()
                view.setTextImmediate(text, value)
              } else if(view.shouldAnimate()) {
                view.pendingText = null
                view.pendingRunnable?.also { runnable ->
                  view.pendingRunnable = null
                  view.removeCallbacks(runnable)
                }

                view.clearPending()
                view.animateText(text, currentValue, value)
              } else {
                // When the view cannot animate now, the start, target and text are stored for
                // startPending. The final text is still written at once when attached.
                view.pendingIntermediate = currentValue
                view.pendingTarget = value
                view.pendingText = text

                if(view.isAttachedToWindow) {
                  val currentValue2: Int? = value
                  // ignoreChanges is restored in finally even if setTextInternal throws.
                  view.ignoreChanges++
                  try {
                    view.setTextInternal(text)
                  } finally {
                    view.ignoreChanges--
                  }
                  view.displayedValue = currentValue2
                }
                view.startPending()
              }
            }
          } else {
            view?.setTextInternal(value.toString())
          }
        } else {
          view?.setTextInternal("-")
        }
      }
    }
  }
}
