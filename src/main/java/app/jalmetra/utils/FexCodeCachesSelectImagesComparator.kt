package app.jalmetra.utils

import java.util.Comparator
import org.json.JSONObject

/** Most blocks first. Internal to FexCodeCaches. */
internal class FexCodeCachesSelectImagesComparator : Comparator<Pair<*, JSONObject>> { override fun compare(a: Pair<*, JSONObject>, b: Pair<*, JSONObject>): Int = compareValues(b.second.optInt("blocks"), a.second.optInt("blocks")) }
