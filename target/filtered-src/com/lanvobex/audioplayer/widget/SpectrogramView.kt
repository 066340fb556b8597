package com.lanvobex.audioplayer.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import com.lanvobex.utils.AUtils
import com.lanvobex.utils.Utils

import kotlin.math.ln

/**
 * Draws the spectrogram bitmap stretched into spectrumRect, with log-frequency labels on the left,
 * time labels and markers below, and a palette bar with dB labels on the right. Label positions
 * are computed in updateLayout, so onDraw only reads the cached arrays.
 */
class SpectrogramView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : View(context, attrs) {

  var duration = 0.0
  var maxFrequency = 0.0
  var frequencyLabelCount = 0
  var timeLabelCount = 0

  var spectrogramBitmap: Bitmap? = null
  var pixels: IntArray? = null

  val palette: IntArray

  val paletteBitmap: Bitmap

  val bitmapPaint: Paint
  val textPaint: Paint
  val linePaint: Paint
  val markerPath: Path

  val spectrumRect: RectF
  val paletteRect: RectF

  var lowMarkerValue = Double.NaN
  var highMarkerValue = Double.NaN

  var rangeStart = Double.NaN
  var rangeLength = Double.NaN

  val frequencyTexts: Array<String?>
  val frequencyY: FloatArray

  val timeTexts: Array<String?>
  val timeX: FloatArray

  val tickLength: Float
  val labelPadding: Float

  val paletteWidth: Float
  val timeLabelOffset: Float
  val markerHeight: Float
  val rangeThickness: Float

  init {
    palette = IntArray(256).also {
      for(i in 0..255) {
        // Spreads the 256 entries over the 10 segments between the 11 gradient stops. For example,
        // i=128 gives pos≈5.02, which is stop 5 with e≈0.02. i=255 gives pos=10, so the index is
        // clamped to 9 with e=1 and the result is exactly the last stop.
        val pos = (i * 10) / 255.0f;
        val colorIndex = pos.toInt().coerceAtMost(9) // can't exceed 9
        val e = (pos - colorIndex)

          val c1 = gradientColors[colorIndex]
          val c2 = gradientColors[colorIndex + 1]
          // Each channel is c1 + (c2 - c1) * e, rounded by adding 0.5 before truncating. Alpha is
          // always fully opaque.
          it[i] = (255 shl 24) or
              ((((c2 shr 16 and 0xFF) - (c1 shr 16 and 0xFF)) * e + (c1 shr 16 and 0xFF) + 0.5f).toInt() shl 16) or
              ((((c2 shr 8 and 0xFF) - (c1 shr 8 and 0xFF)) * e + (c1 shr 8 and 0xFF) + 0.5f).toInt() shl 8) or
              (((c2 and 0xFF) - (c1 and 0xFF)) * e + (c1 and 0xFF) + 0.5f).toInt()
      }
    }

    // Reversed so the top row of the 1x256 bitmap is palette[255], matching the "0" dB label at
    // the top and "-120" at the bottom.
    val normalPalette = IntArray(256) { pos -> palette[255 - pos] }

    paletteBitmap = Bitmap.createBitmap(normalPalette, 1, 256, Bitmap.Config.ARGB_8888);

    bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = resources.displayMetrics.run { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, this) }

      var textColor = AUtils.resolveColorFromAttr(context, android.R.attr.textColorSecondary)

      // Falls back to white at 0x99 alpha when the attribute resolves to 0.
      if(textColor == 0) {
        textColor = 0x99FFFFFF.toInt()
      }
      color = textColor;
    }

    linePaint = Paint().apply {
      color = textPaint.color
      strokeWidth = resources.displayMetrics.density
    }

    markerPath = Path()
    spectrumRect = RectF()
    paletteRect = RectF()

    frequencyTexts = arrayOfNulls(frequencies.size)

    frequencyY = FloatArray(frequencies.size)

    // Time steps are chosen so that duration / step ≤ 5, giving at most 6 labels including 0.
    timeTexts = arrayOfNulls(5 + 1)

    timeX = FloatArray(timeTexts.size)

    val density = resources.displayMetrics.density

    tickLength = 3 * density
    labelPadding = 4 * density

    paletteWidth = 8 * density
    markerHeight = 5 * density
    timeLabelOffset = markerHeight + density
    rangeThickness = 2 * density
  }

  /**
   * Maps value linearly over duration. The clamp keeps a marker of half-width offset inside rect.
   * Only called from onDraw when duration > 0.
   */
  fun valueToX(rect: RectF, value: Double, offset: Float): Float {
      return (rect.left + rect.width() * (value / duration).toFloat()).coerceIn(rect.left + offset, rect.right - offset)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    updateLayout()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()

    spectrogramBitmap?.recycle()
    spectrogramBitmap = null

    pixels = null
  }

  fun updateLayout() {
    val w = width
    val h = height

    // Nothing to lay out before the view has a size. onSizeChanged calls this again once it does.
    if(w <= 0 || h <= 0) {
      return
    }

    val textHeight = textPaint.run { -ascent() + descent() }
    // Widest expected labels, used to reserve room for the frequency and dB columns.
    val freqLabelWidth = textPaint.measureText("200k");
    val paletteLabelWidth = textPaint.measureText("-120")

    val timeTop = (height - textHeight - labelPadding - timeLabelOffset - paddingBottom)

    spectrumRect.set(paddingLeft + freqLabelWidth + labelPadding + tickLength, paddingTop + textHeight / 2,
        w - paddingRight - paletteLabelWidth - 3 * labelPadding - paletteWidth,
        timeTop)

    paletteRect.set(
        spectrumRect.right + 2 * labelPadding,
        spectrumRect.top, spectrumRect.right + 2 * labelPadding + paletteWidth, spectrumRect.bottom)

    frequencyLabelCount = 0

    // Log axis from 20 at the bottom to maxFrequency at the top, which needs ln(maxFrequency / 20)
    // > 0. For example, with a max of 20000, 1000 sits ln(50)/ln(1000) ≈ 0.57 of the height up.
    if(maxFrequency > 20.0) {
      val logMax = ln(maxFrequency / 20.0)
      var prevY = Float.MAX_VALUE

      for(i in frequencyTexts.indices) {
        val freq = frequencies[i];

        if (freq >= maxFrequency) {
          break;
        }

        val yLog = (ln(freq / 20.0) / logMax).toFloat()

        val y = spectrumRect.bottom - spectrumRect.height() * yLog

        // Frequencies ascend, so y decreases. A label closer than one text height to the last kept
        // label is dropped. prevY starts at MAX_VALUE, so the first label is always kept.
        if(prevY - y < textHeight) {
          continue;
        }

        // Integer division, so 2000 becomes "2k".
        frequencyTexts[frequencyLabelCount] = if(freq >= 1000) "${freq / 1000}k" else "$freq"
        frequencyY[frequencyLabelCount] = y

        prevY = y

        frequencyLabelCount++;
      }
    }

    timeLabelCount = 0
    if(duration > 0) {
      // Picks the smallest step giving at most 5 intervals, or the largest step if none does. For
      // example, duration 75 picks 15, giving labels 0, 15, 30, 45, 60 and 75.
      var timeStep = timeSteps.last()

      for(step in timeSteps) {
        if(duration / step <= 5) {
          timeStep = step
          break
        }
      }

      val sb = StringBuilder()
      var time = 0
      // The size check caps the label count when even the largest step leaves more than 5
      // intervals.
      while(time <= duration && timeLabelCount < timeTexts.size) {
        sb.setLength(0);

        Utils.formatTime(sb, time, false)

        timeTexts[timeLabelCount] = sb.toString()
        timeX[timeLabelCount] = spectrumRect.left + spectrumRect.width() * (time / duration).toFloat()

        timeLabelCount++;

        time += timeStep
      }
    }

  }

  override fun onDraw(canvas: Canvas) = with(canvas) {

    spectrogramBitmap ?: return@with

    // The padding may leave no room for the spectrum.
    if(spectrumRect.width() <= 0f || spectrumRect.height() <= 0f) {
      return@with
    }

    spectrogramBitmap?.let { drawBitmap(it, null, spectrumRect, bitmapPaint) }
    paletteBitmap.let { drawBitmap(it, null, paletteRect, bitmapPaint) }

    // Half of ascent + descent, used to center labels vertically on their position
    val textCenter = textPaint.run { ascent() + descent() }
    val labelOffset = textCenter / 2

    textPaint.textAlign = Paint.Align.RIGHT

    for(i in 0 until frequencyLabelCount) {
      val y = frequencyY[i]
      drawLine(spectrumRect.left - tickLength, y, spectrumRect.left, y, linePaint)
      drawText(frequencyTexts[i]!!, spectrumRect.left - tickLength - labelPadding, y - labelOffset, textPaint)
    }

    // Baseline sits below the marker row. Subtracting the negative ascent puts the text top at
    // that line.
    val timeTop = (spectrumRect.bottom + timeLabelOffset + labelPadding - textPaint.ascent())

    textPaint.textAlign = Paint.Align.CENTER

    for(i in 0 until timeLabelCount) {
      val text = timeTexts[i]!!
      val x = timeX[i]

      drawLine(x, spectrumRect.bottom, x, spectrumRect.bottom + tickLength, linePaint)

      val textWidth = textPaint.measureText(text)
      // Shifts a label left when it would extend past the right edge of the spectrum.
      drawText(text, if (x + textWidth / 2 > spectrumRect.right) spectrumRect.right - textWidth / 2 else x, timeTop, textPaint)
    }

    if(!(duration <= 0)) {
      val markerTop = spectrumRect.bottom + timeLabelOffset - markerHeight
      val markerCenter = markerTop + markerHeight / 2

      if(!rangeStart.isNaN()) {
        val x1 = valueToX(spectrumRect, rangeStart, 0f)
        var x2 = valueToX(spectrumRect, rangeStart + rangeLength, 0f)

        // Keeps a zero-length or reversed range visible at a minimum width.
        if(x2 < x1 + rangeThickness) {
          x2 = x1 + rangeThickness
        }

        drawRect(x1, markerCenter - rangeThickness / 2, x2, markerCenter + rangeThickness / 2, textPaint)
      }

      // Low marker is an upward triangle; high marker is a diamond.
      if(!lowMarkerValue.isNaN()) {
        val x = valueToX(spectrumRect, lowMarkerValue, markerHeight / 2)

        with(markerPath) {
          reset()
          moveTo(x, markerTop)
          lineTo(x + markerHeight / 2, markerTop + markerHeight)
          lineTo(x - markerHeight / 2, markerTop + markerHeight)
          close()
        }

        drawPath(markerPath, textPaint)
      }

      if(!highMarkerValue.isNaN()) {
        val x = valueToX(spectrumRect, highMarkerValue, markerHeight / 2)

        with(markerPath) {
          reset()
          moveTo(x, markerTop)
          lineTo(x + markerHeight / 2, markerTop + markerHeight / 2)
          lineTo(x, markerTop + markerHeight)
          lineTo(x - markerHeight / 2, markerTop + markerHeight / 2)
          close()
        }

        drawPath(markerPath, textPaint)
      }
    }

    val textOffset = textCenter / 2

    textPaint.textAlign = Paint.Align.LEFT

    val textLeft = paletteRect.right + labelPadding


    for(i in dbLevels.indices) {
      drawText(dbLabels[i], textLeft,
          paletteRect.top + paletteRect.height() * (dbLevels[i] / -120.0).toFloat() - textOffset, textPaint)
    }
  }

  companion object {
    val gradientColors = intArrayOf(0x000004, 0x160B39, 0x420A68, 0x6A176E, 0x932667, 0xBC3754, 0xDD513A, 0xF37819, 0xFCA50A, 0xF6D746, 0xFCFFA4)

    val frequencies = intArrayOf(50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000)

    val timeSteps = intArrayOf(1, 2, 5, 10, 15, 30, 60, 2 * 60, 5 * 60, 10 * 60, 15 * 60, 30 * 60, 60 * 60, 2 * 60 * 60)

    val dbLevels = intArrayOf(0, -60, -120)
    val dbLabels = arrayOf("0", "-60", "-120")
  }
}
