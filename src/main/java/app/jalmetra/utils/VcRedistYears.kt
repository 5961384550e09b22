package app.jalmetra.utils

/**
 * The Visual C++ runtime years and the Wine components that install them: 2015 to 2022 share one
 * runtime (vcrun2022).
 */
object VcRedistYears {
    private val YEAR = Regex("(?<!\\d)20(05|08|10|12|13|15|17|19|22)(?!\\d)")

    /** The component of the first runtime year in [token] ("vcredist 2013 x64" gives vcrun2013), or null. */
    fun findIn(token: String): String? = YEAR.findAll(token).firstNotNullOfOrNull { component(it.value.toInt()) }

    /** The component that installs the runtime of [year], or null for no runtime year. */
    fun component(year: Int): String? = when (year) {
        2005, 2008, 2010, 2012, 2013 -> "vcrun$year"
        2015, 2017, 2019, 2022 -> "vcrun2022"
        else -> null
    }
}
