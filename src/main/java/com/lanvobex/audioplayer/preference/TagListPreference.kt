/*
 * A preference that shows its choices as a row of checkable tag views and stores the selection as
 * an int, a boolean, a bit mask, a single string or a comma-separated string set, depending on the
 * select type read from XML. The init block reads entries, values, summaries, the tag color array
 * and the disable value from attributes. onBindView either refreshes the checked state of existing
 * tag views or rebuilds them when a setter has marked the state dirty. Tag changes arrive in
 * onTagChecked, which asks the change listener and then calls setIntValue or setStringValue to
 * persist the value, update the summary and notify.
 */
package com.lanvobex.audioplayer.preference

import common.ActivityLifecycleListener
import common.AnimHelper
import common.AnimatableItem
import common.DefaultPrefValues
import common.DimenUtils
import common.FastLayoutParams
import common.PrefSummaryHelper
import common.PrefViewUtils
import common.StringUtils
import common.StyleableAttrs
import common.TagCheckListener
import common.TagItemBindable
import common.TagItemInfo

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.ParseUtils
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.base.FastCheckBox
import com.lanvobex.widget.base.FastLayout

import java.util.Arrays

/**
 * Tags can be returned as a String or as an Int.
 */
open class TagListPreference(context: Context, attrs: AttributeSet)
	: PrefBase(context, attrs),
	ActivityLifecycleListener,
	TagItemBindable,
	AnimatableItem,
	TagCheckListener {

	/**
	 * Per-index summary texts used by getTranslatedEntry; while null, updateSummary does nothing.
	 */
	@JvmField
	var summaries: Array<CharSequence>? = null
	/**
	 * Holds the value for int select types: the chosen value for single int, 0 or 1 for boolean,
	 * and an OR of masks for multi int.
	 */
	@JvmField
	var intValue = 0
	/**
	 * Tags container the views were last built into; it is one of the checks that lets onBindView
	 * skip a rebuild.
	 */
	@JvmField
	var lastTags: Tags? = null
	/**
	 * For multi-select this is the selected names joined with ", " in tag order.
	 */
	@JvmField
	var stringValue: String? = null
	@JvmField
	var icons: Array<Drawable?>? = null
	@JvmField
	var iconColors: IntArray? = null
	/**
	 * Stays false until the first setIntValue or setStringValue, so that first call persists and
	 * notifies even when the value equals the field's default.
	 */
	@JvmField
	var valueSet = false
	@JvmField
	val animHelper = AnimHelper()
	/**
	 * When true, the next onBindView rebuilds every tag view; the entry, value, summary and icon
	 * setters set it.
	 */
	@JvmField
	var dirty = true
	@JvmField
	var entries: Array<CharSequence?> = arrayOf()
	/**
	 * When empty, int select types use the tag index itself as the value.
	 */
	@JvmField
	var values: IntArray = DefaultPrefValues.DEFAULT_INT_VALUES
	@JvmField
	var stringValues: Array<String> = DefaultPrefValues.DEFAULT_STRING_VALUES
	/**
	 * Kept in step with stringValue through parseCsvInto; duplicates collapse.
	 */
	@JvmField
	val selectedStrings = LinkedHashSet<String>() // For multi-select
	/**
	 * One of the five TAG_SELECT_TYPE_* constants; any other value makes the constructor and most
	 * methods throw AssertionError.
	 */
	@JvmField
	val selectType: Int

	@JvmField
	val tagColorAttr: Int
	/**
	 * Dependents are disabled while intValue equals this value.
	 */
	@JvmField
	val disableValue: Int
	@JvmField
	val summaryHelper: PrefSummaryHelper?

	init {
		val defaultIntValues = DefaultPrefValues.DEFAULT_INT_VALUES
		val defaultStringValues = DefaultPrefValues.DEFAULT_STRING_VALUES

		setPrefForAnimHelper(this)

		// Attribute indexes used below: 0 entries, 1 values array, 2 summaries, 3 disable value, 4
		// tag color array, 5 select type.
		val ta = context.obtainStyledAttributes(attrs, StyleableAttrs.TAG_LIST_PREFERENCE, 0, 0)
		setEntries(ta.getTextArray(0) ?: arrayOf<CharSequence?>())

		// Read before the values array so the branch below knows whether values are strings or
		// ints.
		selectType = ta.getInt(5, 0)

		val valuesRes = ta.getResourceId(1, 0)
		when {
			// The unused array kind gets the shared default so only one of values and stringValues
			// carries data.
			isStringSelectType() -> {
				setStringValues(if (valuesRes != 0) ta.resources.getStringArray(valuesRes) else defaultStringValues)
				setValues(defaultIntValues)
			}
			isIntSelectType() -> {
				setValues(if (valuesRes != 0) ta.resources.getIntArray(valuesRes) else defaultIntValues)
				setStringValues(defaultStringValues)
			}
			else -> {
				throw AssertionError(selectType)
			}
		}

		val summariesRes = ta.getResourceId(2, 0)
		setSummaries(if (summariesRes != 0) ta.resources.getTextArray(summariesRes) else null)
		tagColorAttr = ta.getResourceId(4, 0)
		disableValue = ta.getInt(3, 0)
		// Recycled only after every attribute above has been read.
		ta.recycle()

		// Init summary
		summaryHelper = PrefSummaryHelper(context, attrs, this, super.getSummary(), false)
		setLayoutResource(R.layout.preference_taglist)
		PrefViewUtils.setup(this, true)
	}

	companion object {
		private const val TAG_SELECT_TYPE_SINGLE_INT = 0
		private const val TAG_SELECT_TYPE_SINGLE_BOOLEAN = 1
		private const val TAG_SELECT_TYPE_MULTI = 2
		private const val TAG_SELECT_TYPE_MULTI_INT = 3
		private const val TAG_SELECT_TYPE_SINGLE_STRING = 4

		/**
		 * Splits s on commas into result, trimming whitespace before each comma and dropping empty
		 * pieces; result is cleared first. Example: "a ,b,,c" gives a, b and c, the empty piece
		 * between the two commas being skipped.
		 */
		@JvmStatic
		fun parseCsvInto(s: String?, result: LinkedHashSet<String>) {
			result.clear()
			if (s.isNullOrEmpty()) return

			var count = 0
			var from = ParseUtils.skipWhitespace(0, s)

			while (count + 1 < Int.MAX_VALUE) {
				val indexOf = s.indexOf(',', from)
				// No comma left ends the loop; the rest of the string is handled after it.
				if (indexOf == -1) break
				var endLimit = indexOf
				while (endLimit > from && Character.isWhitespace(s[endLimit - 1])) endLimit--
				if (endLimit > from) {
					result.add(s.substring(from, endLimit))
					count++
				}
				from = indexOf + 1
				if (count < Int.MAX_VALUE - 1) from = ParseUtils.skipWhitespace(from, s)
			}

			// Adds the text after the last comma, trimmed at its end.
			if (count < Int.MAX_VALUE && from < s.length) {
				var endLimit = s.length
				if (count < Int.MAX_VALUE - 1) {
					while (endLimit > from && Character.isWhitespace(s[endLimit - 1])) endLimit--
				}
				result.add(s.substring(from, endLimit))
			}
		}
	}

	/**
	 * Multi and single-string types store their value as text; the other three types store an Int.
	 */
	fun isStringSelectType() = selectType == TAG_SELECT_TYPE_MULTI || selectType == TAG_SELECT_TYPE_SINGLE_STRING
	fun isIntSelectType() = selectType == TAG_SELECT_TYPE_SINGLE_INT || selectType == TAG_SELECT_TYPE_SINGLE_BOOLEAN || selectType == TAG_SELECT_TYPE_MULTI_INT
	fun isSingleSelectType() = selectType == TAG_SELECT_TYPE_SINGLE_INT || selectType == TAG_SELECT_TYPE_SINGLE_BOOLEAN || selectType == TAG_SELECT_TYPE_SINGLE_STRING
	fun isMultiSelectType() = selectType == TAG_SELECT_TYPE_MULTI || selectType == TAG_SELECT_TYPE_MULTI_INT

	fun getEntries(): Array<CharSequence?> = entries

	fun getIntValue(): Int = intValue

	fun getPreferenceHelper(): PrefSummaryHelper? = summaryHelper

	fun getStringValue(): String? = stringValue

	fun getStringValues(): Array<String> = stringValues

	fun getSummaries(): Array<CharSequence>? = summaries

	fun getValues(): IntArray = values

	/**
	 * Matches against entries only when there are no string values; returns -1 for null or no
	 * match.
	 */
	fun indexOfValue(value: String?): Int {
		if (value == null) return -1
		if (stringValues.isEmpty()) return entries.indexOf(value)
		return stringValues.indexOf(value)
	}

	/**
	 * String values take precedence over entries; returns null for an out-of-range index or when
	 * both arrays are empty.
	 */
	fun getStringAt(index: Int): String? {
		val sv = stringValues
		val ent = entries
		if (sv.isNotEmpty()) return sv.getOrNull(index)
		if (ent.isNotEmpty()) return ent.getOrNull(index)?.toString()
		return null
	}

	override fun getTitle(): CharSequence? {
		val summaryHelper = summaryHelper
		return if (summaryHelper != null) {
			val title = super.getTitle()
			// The title is colored only when the helper has a positive color resource.
			if (summaryHelper.titleColorRes > 0) StringUtils.withColor(summaryHelper.titleColor, title) else title
		} else null
	}

	/**
	 * The getter throws for multi-select because that type is neither int nor single-select; the
	 * setter throws ClassCastException when given the wrong type.
	 */
	var value: Any?
		get() = when {
			isIntSelectType() -> intValue
			isSingleSelectType() -> stringValue
			else -> throw AssertionError(selectType)
		}
		set(value) {
			when {
				isIntSelectType() -> setIntValue(value as Int)
				isSingleSelectType() -> stringValue = value as String?
				else -> throw AssertionError(selectType)
			}
		}

	open fun onBindViewAnimHelper(view: View) {
		animHelper.onBind(view)
	}

	/**
	 * Reuses existing tag views when nothing is dirty, the Tags container is the same one and the
	 * view still carries this preference's hash; otherwise it rebuilds them.
	 */
	public override fun onBindView(view: View) {
		super.onBindView(view)

		summaryHelper?.bindView(view, null, null, true)
		onBindViewAnimHelper(view)
		val tags = (view as FastLayout).requireChildById<Tags>(R.id.tags)
		val tagsTag = view.getTag(R.id.tags)
		val tagsHash = hashCode()
		val multi = isMultiSelectType()
		if (!dirty && lastTags === tags && tagsTag is Int && tagsTag == tagsHash) {
			if (multi) {
				for (i in 0 until tags.childCount) {
					val tagView = tags.getChildAt(i)
					val tagViewInfo = tagView.tag
					if (tagViewInfo is TagItemInfo) {
						tagView as FastCheckBox // we assume that all views, acquired from tags container, are just FastCheckBoxes
						tagView.setCheckedInternal(isChecked(tagViewInfo.index), false)
					}
				}
			} else {
				// Maps the stored value to a tag position; -1 (value not found) leaves every tag
				// unchecked.
				val selectCheckedIndex = when {
					isIntSelectType() -> {
						val intValue = intValue
						if (values.isNotEmpty()) values.indexOf(intValue) else intValue

					}
					isSingleSelectType() -> indexOfValue(stringValue)
					else -> throw AssertionError(selectType)
				}
				for (i in 0 until tags.childCount) {
					val tagView = tags.getChildAt(i)
					val tagViewInfo = tagView.tag
					if (tagViewInfo is TagItemInfo) {
						// Tags laid out as multi-select are left alone in the single-select
						// refresh.
						if (!tagViewInfo.multiSelect) {
							tagView as FastCheckBox // we assume that all views, acquired from tags container, are just FastCheckBoxes
							tagView.setCheckedInternal(tagViewInfo.index == selectCheckedIndex, false)
						}
					}
				}
			}
		} else {
			// layout new tags
			lastTags = tags
			// Marks the row view with this preference's hash so later binds can take the fast
			// path.
			view.setTag(R.id.tags, tagsHash)
			val children = tags.childCount
			val removedViews = ArrayList<FastCheckBox>(children)
			// Walks backwards so removing child i does not shift the children still to be visited;
			// only FastCheckBox children with TagItemInfo are removed, other children stay.
			for (i in children - 1 downTo 0) {
				val child = tags.getChildAt(i)
				if (child.tag !is TagItemInfo || child !is FastCheckBox) continue
				tags.removeViewsInLayout(i, 1)
				removedViews += child
			}

			val context = context
			entries.forEachIndexed { index, text ->
				val icons = icons
				val icon: Drawable?
				val tintI: Int
				val iconRes: Int
				// Explicit icons win over the color array; a tint of 1 means leave the tint as is,
				// 0 clears it, any other value is used as a color.
				if (icons != null && index < icons.size) {
					icon = icons[index]
					val iconColors = iconColors
					tintI = if (iconColors != null && index < iconColors.size) iconColors[index] else 1
					iconRes = 0
				} else {
					// Without icons, the drawable comes from the resource id at this index of the
					// tag color array, if one was given.
					iconRes = if (tagColorAttr != 0) AUtils.getResourceIdFromTypedArray(context, tagColorAttr, index) else 0
					icon = null
					tintI = 1
				}
				// Recycles removed views from the end of the list; new views are created only when
				// none are left.
				val tagView = if (removedViews.isNotEmpty()) removedViews.removeAt(removedViews.size - 1) else null
				val s = text?.toString() ?: ""
				val checked = isChecked(index)
				// Reuses the view's TagItemInfo or attaches a new one.
				fun View.popTagViewInfo() = this.tag as? TagItemInfo ?: TagItemInfo().also { tag = it }
				val tagsContext = tags.context
				val checkBox = tagView ?: FastCheckBox(tagsContext, null, 0, R.style.TagListPreferenceTag)
				checkBox.setTextInternal(s)
				checkBox.checkedListener = tags
				checkBox.popTagViewInfo().apply {
					this.index = index
					this.multiSelect = multi
				}
				if (tintI != 1) checkBox.tintColors = if (tintI == 0) null else ColorStateList.valueOf(tintI)
				// A recycled view gets its old drawable cleared when this entry has neither icon
				// nor resource.
				if (icon != null) checkBox.setDrawableInternal(icon, 0) else if (iconRes != 0) checkBox.setDrawableResource(iconRes) else if (tagView != null) checkBox.setDrawableInternal(null, 0)
				// A recycled view is explicitly unchecked so it keeps no state from its previous
				// entry.
				if (checked) checkBox.setCheckedInternal(true, false) else if (tagView != null) checkBox.setCheckedInternal(false, false)
				checkBox.isEnabled = tags.isEnabled
				// Views are re-added in entry order, so a tag's position matches its entry index.
				tags.addView(checkBox, FastLayoutParams(tagsContext, null, 0, R.style.TagListPreferenceTag))
			}
			tags.tagListPreference = this
			// Cleared only after the full rebuild, so the next bind can use the fast path.
			dirty = false
		}
	}

	override fun onClick(view: View) {
		onClick()
	}

	open fun getLastBoundValidView(): View? = animHelper.getLastValidView()

	override fun isAimatingRemoval(): Boolean = animHelper.removing

	override fun animateRemoval(onEnd: (() -> Unit)?): Boolean = animHelper.startAnim(1, true, onEnd)

	/**
	 * An initial height of 0 means there is nothing to resize back to, so the callback runs at
	 * once.
	 */
	open fun animateResizeToInitialHeight(onEnd: (() -> Unit)?) {
		val ah = animHelper
		val initH = ah.initialHeight
		if (initH == 0) {
			onEnd?.invoke()
		} else {
			ah.startAnim(initH, false, onEnd)
		}
	}

	open fun calcThrottleTimeDelayMs(hash: Int): Long = animHelper.calcThrottleDelay(hash)

	/** Animate (if necessary) this item on the next UI bind */
	public override fun animateAppearanceOnceOnBind() = animHelper.animateAppearanceOnceOnBind()

	public override fun animateSizeChangeOnBind() = animHelper.animateSizeChangeOnBind()

	open fun cancelNextAnimateOnBind() {
		animHelper.pendingBindAnim = 0
	}

	/**
	 * Clears both a pending bind animation and a running one.
	 */
	open fun cancelAllAnims() {
		val ah = animHelper
		ah.pendingBindAnim = 0
		ah.cancelled = true
		ah.anim?.cancel()
		ah.runningAnim = 0
	}

	override fun getDp(i: Int): Int = DimenUtils.getDp(this, i)

	open fun setPrefForAnimHelper(prefAction: PrefBase) {
		animHelper.prefBase = prefAction
	}

	override fun onActivityResume() {}
	override fun onActivityStart() {}
	override fun onActivityStop() {}

	/**
	 * The default's type follows the select type: Boolean for single boolean, String for multi and
	 * single string, Int otherwise.
	 */
	final override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
		return when (selectType) {
			TAG_SELECT_TYPE_SINGLE_INT -> a.getInt(index, 0)
			TAG_SELECT_TYPE_SINGLE_BOOLEAN -> a.getBoolean(index, false)
			TAG_SELECT_TYPE_MULTI -> a.getString(index)
			TAG_SELECT_TYPE_MULTI_INT -> a.getInt(index, 0)
			TAG_SELECT_TYPE_SINGLE_STRING -> a.getString(index)
			else -> throw AssertionError(selectType)
		}
	}

	/**
	 * When restoring, the current field value is the fallback; a boolean is stored back as 1 or 0
	 * in intValue.
	 */
	final override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
		try {
			if (restorePersistedValue) {
				when (selectType) {
					TAG_SELECT_TYPE_SINGLE_INT -> setIntValue(getPersistedInt(intValue))
					TAG_SELECT_TYPE_SINGLE_BOOLEAN -> setIntValue(if (getPersistedBoolean(if (intValue == 0) false else true)) 1 else 0)
					TAG_SELECT_TYPE_SINGLE_STRING, TAG_SELECT_TYPE_MULTI -> setStringValue(getPersistedString(stringValue))
					TAG_SELECT_TYPE_MULTI_INT -> setIntValue(getPersistedInt(intValue))
					else -> throw AssertionError(selectType)
				}
			} else {
				when {
					// The boolean case is tested first, because a Boolean default would match none
					// of the later branches.
					selectType == TAG_SELECT_TYPE_SINGLE_BOOLEAN && defaultValue is Boolean -> setIntValue(if (defaultValue) 1 else 0)
					defaultValue is Int -> setIntValue(defaultValue)
					defaultValue is String -> when (selectType) {
						TAG_SELECT_TYPE_MULTI, TAG_SELECT_TYPE_SINGLE_STRING -> setStringValue(defaultValue)
						// A non-numeric string default is printed and ignored, leaving the value
						// unset.
						TAG_SELECT_TYPE_SINGLE_INT, TAG_SELECT_TYPE_MULTI_INT -> {
							try {
								setIntValue(defaultValue.toInt())
							} catch (e: Exception) {
								e.printStackTrace()
							}
						}
						TAG_SELECT_TYPE_SINGLE_BOOLEAN -> {
							setIntValue(if ("true" == defaultValue) 1 else 0)
						}
						else -> throw AssertionError(selectType)
					}
				}
			}
		} catch (e: ClassCastException) {
			// A persisted value of a different type than the select type expects is logged rather
			// than thrown.
			Log.e("TagListPreference", this.toString(), e)
		}
	}

	/**
	 * The tagName parameter is shadowed by the value looked up from the index.
	 */
	override fun onTagChecked(tagName: String?, index: Int, checked: Boolean) {
		when (selectType) {
			TAG_SELECT_TYPE_MULTI, TAG_SELECT_TYPE_SINGLE_STRING -> {
				val tagName  = getStringAt(index) ?: return
				// For multi-select this updates selectedStrings before the listener runs and
				// rebuilds the text in tag order; with tags x, y, z, checking z and then x gives
				// "x, z".
				fun getFullTagIndexName(): String? {
					return if (selectType == TAG_SELECT_TYPE_MULTI) {
						if (checked) selectedStrings.add(tagName) else selectedStrings.remove(tagName)
						val sb = StringBuilder()
						val stringValues = stringValues
						val tagsSize = if (stringValues.isNotEmpty()) stringValues.size else entries.size

						for (i in 0 until tagsSize ) {
							val s = getStringAt(i)
							if (s != null && selectedStrings.contains(s)) {
								if (sb.length > 0) sb.append(", ")
								sb.append(s)
							}
						}
						return sb.toString()
					} else {
						tagName
					}
				}
				val fullTagIndexName = getFullTagIndexName()
				if (callChangeListener(fullTagIndexName)) {
					setStringValue(fullTagIndexName)
				} else {
					// If the listener rejects the change, the set change is undone and
					// notifyChanged refreshes the views back to the stored state.
					if (selectType == TAG_SELECT_TYPE_MULTI) {
						if (!checked) selectedStrings.add(tagName) else selectedStrings.remove(tagName)
					}
					notifyChanged()
				}
			}
			// Unchecking is ignored for single int and boolean types; an index outside a non-empty
			// values array changes nothing.
			TAG_SELECT_TYPE_SINGLE_INT, TAG_SELECT_TYPE_SINGLE_BOOLEAN -> if (checked) {
				val value = if (values.isEmpty()) index else if (index >= 0 && index < values.size) values[index] else return
				if (callChangeListener(value)) {
					setIntValue(value)
				} else {
					notifyChanged()
				}
			}
			TAG_SELECT_TYPE_MULTI_INT -> {
				// The mask is the value at the index, or 1 shl index without one; index 2 gives 4,
				// so current 1 becomes 5 when checked, and 5 becomes 1 when unchecked.
				val mask = if (index >= 0 && index < values.size) values[index] else 1 shl index
				// A zero mask would not change the value, so it is ignored.
				if (mask != 0) {
					val current = intValue
					val newValue = if (checked) current or mask else current and mask.inv()
					if (callChangeListener(newValue)) {
						setIntValue(newValue)
					} else {
						notifyChanged()
					}
				}
			}
			else -> throw AssertionError(selectType)
		}
	}

	public override fun notifyChanged() {
		// Drops the cached summary so the next summary read recomputes it.
		summaryHelper?.cachedSummary = null
		super.notifyChanged()
	}

	/**
	 * Notifies without clearing the cached summary.
	 */
	public override fun notifyChanged2() = super.notifyChanged()

	fun setIntValue(value: Int) {
		if (!isIntSelectType()) return
		// After the first set, an equal value returns without persisting or notifying.
		if (!(intValue != value || !valueSet)) return

		if (selectType == TAG_SELECT_TYPE_SINGLE_BOOLEAN) persistBoolean(value != 0) else persistInt(value)
		this.intValue = value
		valueSet = true
		updateSummary()
		notifyDependencyChange(shouldDisableDependents())
		notifyChanged()
	}

	/**
	 * Sets the field only: nothing is persisted, summarized or notified.
	 */
	fun setIntValueRaw(value: Int) {
		if (!isIntSelectType()) return
		intValue = value
	}

	fun setStringValue(value: String?) {
		if (!isStringSelectType()) return
		if (!(value != stringValue || !valueSet)) return

		persistString(value)
		stringValue = value
		// Multi-select keeps selectedStrings in step with the new text.
		if (selectType == TAG_SELECT_TYPE_MULTI) parseCsvInto(value, selectedStrings)
		valueSet = true
		updateSummary()
		notifyDependencyChange(shouldDisableDependents())
		notifyChanged()
	}

	fun setStringValueRaw(value: String?) {
		if (selectType == TAG_SELECT_TYPE_MULTI || selectType == TAG_SELECT_TYPE_SINGLE_STRING) {
			this.stringValue = value
			if (selectType == TAG_SELECT_TYPE_MULTI) parseCsvInto(value, selectedStrings)
		}
	}

	fun setEntries(entries: Array<CharSequence?>) {
		// Compares contents, so passing equal entries does not force a rebuild.
		if (!Arrays.equals(entries, this.entries)) {
			this.entries = entries
			dirty = true
		}
	}

	fun setEntries(values: Int) {
		setEntries(context.resources.getTextArray(values))
	}

	fun setIcons(icons: Array<Drawable?>?, iconColors: IntArray?) {
		// Icons are not compared, so this always marks the views for rebuild.
		this.icons = icons
		this.iconColors = iconColors
		dirty = true
	}

	fun setStringValues(values: Array<String>) {
		if (!Arrays.equals(values, this.stringValues)) {
			this.stringValues = values
			dirty = true
		}
	}

	fun setValues(values: IntArray) {
		if (!Arrays.equals(values, this.values)) {
			this.values = values
			dirty = true
		}
	}

	fun setSummary2(summary: String?) {
		summaryHelper?.setSummaryString(summary)
	}

	fun setSummary2(summary: Int) {
		summaryHelper?.setSummaryString(summaryHelper.pref.context.getString(summary))
	}

	fun setSummaries(summaries: Array<CharSequence>?) {
		if (!Arrays.equals(summaries, this.summaries)) {
			this.summaries = summaries
			dirty = true
		}
	}

	override fun shouldDisableDependents(): Boolean {
		// With a disable value of 0, a boolean preference that is off (0) disables its dependents.
		return disableValue == intValue || super.shouldDisableDependents()
	}

	fun updateSummary() {
		// Nothing is set before the first value or without summaries; multi types never get a
		// per-value summary here.
		if (!valueSet || (summaries == null)) return
		when (selectType) {
			TAG_SELECT_TYPE_SINGLE_STRING -> setSummary(getTranslatedEntry(indexOfValue(stringValue)))
			// The stored int is mapped to a position through values, or used as the position when
			// values is empty.
			TAG_SELECT_TYPE_SINGLE_INT, TAG_SELECT_TYPE_SINGLE_BOOLEAN -> setSummary(getTranslatedEntry(intValue.let { if (values.isNotEmpty()) values.indexOf(it) else it }))
			TAG_SELECT_TYPE_MULTI_INT -> {
			}
			else -> {
			}
		}
	}

	/**
	 * Returns the summary at the index, or, when TUtils.needsTranslation reports it, the entry
	 * text formatted with that summary as argument; any error is logged and replaced with a fixed
	 * placeholder.
	 */
	fun getTranslatedEntry(index: Int): CharSequence? {
		return try {
			summaries?.getOrNull(index)?.let { entry ->
				if (!TUtils.needsTranslation(entry)) entry else AUtils.formatWithArg(entries.getOrElse(index) { "" }, summaries!![index].toString())
			}
		} catch (e: Throwable) {
			Log.e("TagListPreference", "", e)
			"BAD TRANSLATION"
		}
	}

	/**
	 * Multi checks membership in selectedStrings, single string compares with stringValue, single
	 * int and boolean compare the value at the index, and multi int tests the mask bits.
	 */
	fun isChecked(index: Int): Boolean = when (selectType) {
		TAG_SELECT_TYPE_MULTI -> getStringAt(index)?.let { selectedStrings.contains(it) } ?: return false
		TAG_SELECT_TYPE_SINGLE_STRING -> getStringAt(index)?.let { it==stringValue } ?: return false
		TAG_SELECT_TYPE_SINGLE_INT, TAG_SELECT_TYPE_SINGLE_BOOLEAN -> if (values.isEmpty()) index == intValue else index >= 0 && index < values.size && values[index] == intValue
		TAG_SELECT_TYPE_MULTI_INT -> (intValue and (if (index >= 0 && index < values.size) values[index] else 1 shl index)) != 0
		else -> return false
	}

	/**
	 * Passes the chosen entry's text to the helper for single types and null for multi types.
	 */
	override fun getSummary(): CharSequence? {
		return summaryHelper?.formatSummary(
			when (selectType) {
				TAG_SELECT_TYPE_SINGLE_STRING -> entries.getOrNull(indexOfValue(stringValue))
				TAG_SELECT_TYPE_SINGLE_INT, TAG_SELECT_TYPE_SINGLE_BOOLEAN -> entries.getOrNull(intValue.let { if (values.isNotEmpty()) values.indexOf(it) else it })
				else -> null
			}
		)
	}

	/**
	 * Updates the helper's text as well as the base preference summary.
	 */
	override fun setSummary(summary: CharSequence?) {
		summaryHelper?.setSummaryText(summary)
		super.setSummary(summary)
	}
}
