package com.lanvobex.audioplayer.widget

import _u5c5.Cache
import _u5c5.ColorFormat
import _u5c5.ColorTouchListener
import _u5c5.FocusListener
import _u5c5.ColorSelectionListener

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.ParseUtils
import com.lanvobex.widget.base.EditText
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.player.ColorCircleSelector

import java.util.Arrays

import yuku.ambilwarna.AmbilWarnaKotak

class AmbilwarnaLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : FastLayout(context, attrs, defStyleAttr, defStyleRes), ColorSelectionListener, TextWatcher {

	private var colorCircleSelector: ColorCircleSelector? = null

	// view components
	private var targetView: ImageView? = null
	private var newColorView: View? = null
	private var hueView: View? = null
	private var satBriView: AmbilWarnaKotak? = null
	private var cursorView: ImageView? = null
	private var hexEdit: EditText? = null
	private var updatingText: Boolean = false // Prevents infinite loop when text is being updated
	private var colorResId: Int = 0 // Used to get from ColorResources

	// variable to store color in different stages
	private val hsv = FloatArray(3)
	private val newHsv = FloatArray(3)

	override fun onColorChanged(selector: ColorCircleSelector, hue: Int, sat: Int) {
		// Flags 12 include bit 4, so the hex box is rewritten; hue and sat go into setColor's
		// color and resource id parameters.
		setColorFromArgs(this, hue, sat, 12)
	}

	override fun getColorResId(): Int = colorResId

	override fun onFinishInflate() {
		super.onFinishInflate()

		// find the view components
		hueView = findViewById(R.id.ambilwarna_viewHue)
		satBriView = findViewById(R.id.ambilwarna_viewSatBri)
		cursorView = findViewById(R.id.ambilwarna_cursor)
		newColorView = findViewById(R.id.ambilwarna_warnaBaru)
		newColorView?.apply {
			outlineProvider = OUTLINE_PROVIDER
			clipToOutline = true
		}
		targetView = findViewById(R.id.ambilwarna_target)
		colorCircleSelector = findViewById(R.id.colorCircleSelector)
		colorCircleSelector?.apply {
			listener = this@AmbilwarnaLayout
			isFocusable = true
		}
		hexEdit = findViewById(R.id.edit_text)

		// apply the current color, forcing a full refresh of the views
		setColor(Color.HSVToColor(hsv), colorResId, true, true)
		hexEdit?.apply {
			addTextChangedListener(this@AmbilwarnaLayout)
			onFocusChangeListener = FocusListener(this@AmbilwarnaLayout)
		}
		hueView?.apply {
			isFocusable = true
			isClickable = true
			setOnTouchListener(ColorTouchListener(this@AmbilwarnaLayout, 0))
		}
		satBriView?.apply {
			isFocusable = true
			isClickable = true
			setOnTouchListener(ColorTouchListener(this@AmbilwarnaLayout, 1))
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		// Cursor positions scale with view sizes, so they are recomputed after every layout and
		// size change.
		updateHueCursor()
		updateSatBriCursor()
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		updateHueCursor()
		updateSatBriCursor()
	}

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		// updatingText skips the text set by updateViews; only complete 6-character input is
		// parsed.
		if (updatingText || s.length != 6) {
			return
		}

		// s is a string with length 6
		// check if s is in hex format
		for (i in 0 until s.length) {
			val c = s[i]
			val cc = Character.toUpperCase(c)
			// ':' follows '9', so this allows digits 0-9 and letters A-F in either case.
			if (!('A' <= cc && cc < 'G' || '0' <= c && c < ':')) {
				return
			}
		}
		val value = ParseUtils.parseLong(s.toString(), 0, -1, 16, Long.MIN_VALUE, null)

		if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
			return
		}
		// Alpha is forced to opaque ("1a2b3c" gives 0xff1a2b3c); flags 8 lack bit 4, so text being
		// typed is not overwritten.
		setColorFromArgs(this, value.toInt() and 0x00ffffff or 0xff000000.toInt(), 0, 8)
	}

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	override fun afterTextChanged(s: Editable?) {}

	override fun getClickMode(): Int {
		return 1
	}

	private fun updateHueCursor() {
		val hueView = hueView ?: return
		val cursorView = cursorView ?: return
		val height = hueView.height.toFloat()
		// Hue 0 maps to the bottom and is moved to the top, matching 360; with height 200, hue 180
		// gives 100.
		val hueTempTo = height - height * hsv[0] / 360f
		cursorView.translationY = (if (hueTempTo == height) 0f else hueTempTo) - cursorView.height / 2f
	}

	private fun updateSatBriCursor() {
		val satBriView = satBriView ?: return
		val targetView = targetView ?: return
		// Saturation grows left to right and brightness grows upward; each cursor is centred by
		// subtracting half its size.
		val satTempTo = satBriView.width * hsv[1]
		val briTempTo = satBriView.height * (1f - hsv[2])
		targetView.translationX = satTempTo - targetView.width / 2f
		targetView.translationY = briTempTo - targetView.height / 2f
	}

	/**
	 * Sets the color, or the color of the resource [resId] when it is not 0.
	 *
	 * @param needInitial true if the color edit box needs to be updated too.
	 * @param setNewHsv true to refresh the views even if the color didn't change
	 */
	fun setColor(c: Int, resId: Int, needInitial: Boolean, setNewHsv: Boolean) {
		val c2 = try {
			// If the resource lookup fails, the plain color c is used.
			if (resId != 0) resources.getColor(resId, context.theme) else c
		} catch (e: Throwable) {
			c
		}
		Color.colorToHSV(c2, newHsv)

		// setNewHsv forces a refresh even when the color and resource are unchanged, as on the
		// first inflate.
		if (colorResId != resId || !Arrays.equals(newHsv, hsv) || setNewHsv) {
			colorResId = resId
			System.arraycopy(newHsv, 0, hsv, 0, newHsv.size)
			satBriView?.apply {
				this.x[0] = hsv[0]
				invalidate()
			}

			updateHueCursor()
			updateSatBriCursor()
			updateViews(needInitial)
			colorCircleSelector?.invalidate()
		}
	}

	/**
	 * Updates the new color view and, if requested, the color edit box.
	 *
	 * @param needUpdate true if needs update the color edit box.
	 * false for example if user is currently typing.
	 */
	private fun updateViews(needUpdate: Boolean) {
		val color = Color.HSVToColor(hsv)

		newColorView?.setBackgroundColor(color)

		// Update the color edit box, if needUpdate is true
		if (needUpdate) {
			updatingText = true
			hexEdit?.apply {
				setText(ColorFormat.toHexString(color))
				// The text is set while updatingText is true, so onTextChanged ignores it.
				clearFocus()
			}
			updatingText = false
		}
	}

	companion object {
		@JvmField
		val OUTLINE_PROVIDER = Cache(1)

		@JvmStatic
		fun setColorFromArgs(c: AmbilwarnaLayout, hue: Int, sat: Int, flags: Int) {
			// Only bit 4 of flags is read; setNewHsv is false, so an unchanged color and resource
			// do nothing.
			c.setColor(hue, sat, (flags and 4) != 0, false)
		}
	}
}
