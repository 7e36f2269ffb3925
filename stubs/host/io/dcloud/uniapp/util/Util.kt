// Stand-in for the host page framework's utilities: unit conversion and the cache of loaded font files.
package io.dcloud.uniapp.util

import android.content.res.Resources

object UniUtil {
    /** Converts a length in page units to pixels by the display density. */
    fun value2px(value: Number): Float = value.toFloat() * Resources.getSystem().displayMetrics.density
}

object TypeFaceUtil {
    /** Font file paths by family, filled as the page loads fonts. */
    val mFontPathCache = HashMap<String, String>()
}
