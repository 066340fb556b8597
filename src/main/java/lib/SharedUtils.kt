package lib

/** Visualizer preset names, as the preset scanner stores them. */
object SharedUtils {

    /**
     * Splits a preset file name into its name (parts[0]) and author (parts[1]), the way
     * PresetScanner does for the presets it finds: "pack/Geiss - Swirl.milk" gives "Swirl" by
     * "Geiss". The author ends at the first " - ", else at the first space, "-" or "_"; a file
     * name with none of them has no author.
     */
    @JvmStatic
    fun splitPresetName(fileName: String, parts: Array<String?>) {
        var p = fileName
        val slash = p.indexOf('/')
        if (slash != -1 && slash < p.length - 1) {
            p = p.substring(slash + 1)
        }
        var sep = p.indexOf(" - ")
        var len = 3
        var dot = p.lastIndexOf('.')
        if (dot == -1) dot = p.length
        // A separator at index 0 is skipped, so the author is never empty.
        if (sep <= 0) {
            len = 1
            sep = p.indexOf(' ')
            if (sep <= 0) {
                sep = p.indexOf('-')
                if (sep <= 0) {
                    sep = p.indexOf('_')
                    if (sep == 0 && p.length > 2) {
                        sep = p.indexOf('_', sep + 1)
                    }
                }
            }
        }
        var author: String
        val name: String
        if (sep != -1) {
            author = p.substring(0, sep)
            name = p.substring(sep + len, dot)
        } else {
            name = p.substring(0, dot)
            author = ""
        }
        if (author.length > 1 && author.startsWith("_")) {
            author = author.substring(1)
        }
        parts[0] = name
        parts[1] = author
    }
}
