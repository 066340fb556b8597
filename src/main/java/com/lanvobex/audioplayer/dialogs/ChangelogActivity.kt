/*
 * Shows a text dialog whose content, title and alternate-button label come from intent extras,
 * each given either as a resource id or as a resource name. When an extra is missing or does not
 * match, the changelog array and strings are used. onCreate resolves the extras through
 * findResourceId and builds the text either line by line from a string array or from a single
 * string. HTML parts are formatted before the result is placed in the text view. OK only closes
 * the dialog. The third button appears only for a non-empty alt_full_content; it starts a copy of
 * the launching intent with that text as content, then closes.
 */
package com.lanvobex.audioplayer.dialogs

import common.ActivityUtils
import shared.ContentStyle
import shared.SpannableTitle
import common.StyleableAttrs
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView
import com.lanvobex.app.base.BaseApplication
import com.lanvobex.audioplayer.BaseDialogActivity
import com.lanvobex.audioplayer.R
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.base.FastButton

class ChangelogActivity : BaseDialogActivity() {
    /**
     * Read from the alt_full_content extra; when non-empty it enables the third button. Clicking
     * that button passes the text on as the content extra, where findResourceId looks it up as a
     * resource name.
     */
    @JvmField var alternateContent: String? = null

    override fun onClick(view: View) {
        val intent: Intent
        // button1 falls through to collapseDialog; any id other than button1 and button3 returns
        // without closing.
        when (view.id) {
            R.id.button1 -> {}
            // The copied intent drops title and alt_full_content, so the new dialog uses the
            // default title and shows no third button. A failed start is only logged, and this
            // dialog still collapses.
            R.id.button3 ->                 if (alternateContent != null && alternateContent!!.length != 0) {
                    intent = Intent(getIntent())
                    intent.removeExtra("alt_full_content")
                    intent.removeExtra("title")
                    intent.putExtra("content", alternateContent)
                    try {
                        startActivity(intent)
                    } catch (ignored: Throwable) {
                        Log.e("ChangelogActivity", "", ignored)
                    }
                }
            else -> return
        }
        collapseDialog()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return

        val defaultContent = R.array.changelog_content
        var defaultTitle = R.string.changelog
        var defaultAltButton = R.string.full_changelog
        var content = defaultContent
        // Holds a string resource id, used only when no array resource is found.
        var cr = 0

        // Index 0 of the styled array gives the text size (default 0) and index 1 the color
        // (default black).
        val a = obtainStyledAttributes(null, StyleableAttrs.textAppearance,
            android.R.attr.textAppearance, 0)
        val textSize = a.getDimensionPixelSize(0, 0)
        val textColor = a.getColor(1, Color.BLACK)
        a.recycle()
        // The title and body of the formatted HTML both use the theme text size.
        val style: ContentStyle = ContentStyle(this, textColor)
        style.titleSize = textSize
        style.bodySize = textSize

        // Both text views get link handling so HTML anchors can be clicked; text2 is hidden later.
        var tv: TextView = findViewById(R.id.text)
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv = findViewById(R.id.text2)
        tv.setMovementMethod(LinkMovementMethod.getInstance())

        val extras = intent.extras
        if (extras != null) {
            // An array resource takes priority; a string resource is looked up only when no array
            // matches.
            val lContent = findResourceId(this, extras, "content",
                packageName, "array", 0)
            cr = if (lContent != 0) 0 else findResourceId(this, extras,
                "content", packageName, "string", 0)
            // When only a string is found, content becomes 0, which sends the code to the
            // single-string branch below. When neither is found, the default array stays.
            if (lContent != 0 || cr != 0) content = lContent

            alternateContent =
                extras.getString("alt_full_content", null as String?)

            // The title and alternate-button label keep their defaults when the extra is missing
            // or names a resource of another type.
            defaultTitle = findResourceId(this, extras, "title",
                packageName, "string", defaultTitle)
            defaultAltButton = findResourceId(this, extras, "altButton",
                packageName, "string", defaultAltButton)
        }

        var cs: CharSequence?
        if (content != 0) {
            // Each array entry becomes one line, with HTML entries formatted; any exception leaves
            // cs null, and the view then shows an empty text.
            try {
                // Evaluate only the first changes section:
                var versionChecked = false

                val sa = resources.getStringArray(content)
                val sb = SpannableTitle()
                var s: String
                var i = 0
                val len = sa.size
                while (i < len) {
                    s = sa[i]
                    if (!versionChecked) {
                        // Put the build number between the first '-' and ":</b>" of the first entry
                        val idx = s.indexOf(":</b>", 0)
                        // Applies only when ":</b>" lies past index 12 and at least 5 characters
                        // after the first dash. For example, with the dash at 10 and ":</b>" at
                        // 20, characters 11 to 19 are replaced by the build number.
                        if (idx > 0 && idx > 12) {
                            val idx2 = s.indexOf('-')
                            if (idx2 > 0 && idx - idx2 >= 5) {
                                val bn = StringBuilder(BaseApplication.getBuildNumber(this).toString())
                                s = s.replaceRange(idx2 + 1, idx, bn.toString())
                            }
                        }
                        // Set after the first entry whether or not it matched, so later entries
                        // are never rewritten.
                        versionChecked = true
                    }
                    if (TUtils.isHtml(s)) {
                        sb.append(ActivityUtils.formatHtml(this, s.toString(),
                            Html.FROM_HTML_MODE_COMPACT, style, null))
                    } else sb.append(s)
                    sb.append("\n")

                    i++
                }
                cs = sb
            } catch (ignored: Throwable) {
                Log.e("ChangelogActivity", "", ignored)
                cs = null
            }
        } else {
            // With no array and no string resource, the text is empty.
            val t: CharSequence = if (cr != 0) getText(cr) else ""
            val isHtml = TUtils.isHtmlText(t)
            if (isHtml) cs = ActivityUtils.formatHtml(this, t.toString(), Html.FROM_HTML_MODE_COMPACT, style, null)
            else cs = t
        }

        setTitle(defaultTitle)

        tv = findViewById(R.id.text2)
        tv.setVisibility(View.GONE)
        tv = findViewById(R.id.text)
        tv.setText(cs ?: "")

        var fb: FastButton = findViewById(R.id.button1)
        fb.setVisibility(View.VISIBLE)
        fb.setTextResource(R.string.OK)
        fb.setOnClickListener(this)

        // The second button is always hidden in this dialog.
        fb = findViewById(R.id.button2)
        fb.setVisibility(View.GONE)

        fb = findViewById(R.id.button3)
        if (alternateContent != null && alternateContent!!.length != 0) {
            fb.setVisibility(View.VISIBLE)
            fb.setTextResource(defaultAltButton)
            fb.setOnClickListener(this)
        } else {
            fb.setVisibility(View.GONE)
        }
    }

    companion object {
        @JvmStatic
        fun findResourceId(
            activity: ChangelogActivity, extras: Bundle,
            key: String, packageName: String?, type: String?, defId: Int,
        ): Int {
            val resources = activity.getResources()
            var id = 0

            try {
                // A non-zero int decides the result by itself and is returned only if its resource
                // type matches.
                id = extras.getInt(key, 0)
                if (id != 0) {
                    try {
                        val rt: String? = resources.getResourceTypeName(id)
                        return if (rt == type) id else defId
                    } catch (t: Throwable) {
                        Log.e("ChangelogActivity", "", t)
                        return defId
                    }
                }
            } catch (ignored: Throwable) {
                // A failing read is only logged, and the name lookup below still runs.
                Log.w("ChangelogActivity", ignored.toString() + "", null)
            }

            if (id == 0) {
                try {
                    val resName = extras.getString(key)
                    if (resName != null && resName.length != 0) {
                        // getIdentifier returns 0 for an unknown name, and that leads to defId.
                        id = resources.getIdentifier(resName, type, packageName)
                        if (id != 0) {
                            try {
                                val rt: String? = resources.getResourceTypeName(id)
                                if (!(rt == type)) id = 0
                            } catch (t: Throwable) {
                                Log.e("ChangelogActivity", "", t)
                                id = 0
                            }
                        }
                    }
                } catch (ignored: Throwable) {
                    Log.w("ChangelogActivity", ignored.toString() + "", null)
                }
            }

            return if (id == 0) defId else id;
        }
    }
}
