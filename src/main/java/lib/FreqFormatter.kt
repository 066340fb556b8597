package lib

import java.util.Formatter

/** Labels of equalizer bands. */
object FreqFormatter {

    /**
     * The label of a band at [freq] Hz, in the formatter's locale: whole Hz below 1000 and whole
     * kHz with "K" above it, so 60 gives "60" and 14000 gives "14K", as the EQ knobs show them.
     * [formatter] is reused for every band, so its text is cleared first.
     */
    @JvmStatic
    fun format(freq: Number, formatter: Formatter): String {
        (formatter.out() as? StringBuilder)?.setLength(0)
        val hz = freq.toInt()
        if (hz < 1000) {
            formatter.format("%d", hz)
        } else {
            formatter.format("%dK", hz / 1000)
        }
        return formatter.toString()
    }
}
