// Stand-in for the host page framework's flexbox layout types that a measure function uses.
package io.dcloud.uniapp.dom.flexbox

enum class FlexMeasureMode { UNDEFINED, EXACTLY, AT_MOST }

object FlexOutput {
    /** Packs a measured size into one Long: the width's float bits high, the height's low. */
    fun make(width: Float, height: Float): Long =
        (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
}
