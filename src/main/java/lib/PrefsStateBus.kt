package lib

import android.content.Context
import android.content.res.Resources
import android.preference.PreferenceManager

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.StateBus

/**
 * The settings as the screens' views read them (bus_prefs): a setting's id names its key (the id's
 * resource name, e.g. pref_twopane_major) in the app's default preferences; the bus carries what
 * the views post on it (the nav bar's selections).
 */
class PrefsStateBus(@JvmField val context: Context, @JvmField val msgBus: MsgBus) : StateBus {

    override fun getStateBusId(): Int = R.id.bus_prefs

    override fun getStateMsgBus(): MsgBus = msgBus

    override fun getBooleanState(what: Int): Boolean {
        val key = try { context.resources.getResourceEntryName(what) } catch (e: Resources.NotFoundException) { return false }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false)
    }

    override fun getIntState(what: Int): Int = 0

    override fun getLongState(what: Int): Long = 0

    override fun getFloatState(what: Int): Float = 0f

    override fun getStringState(what: Int): String? = null

    override fun getObjectState(what: Int): Any? = null
}
