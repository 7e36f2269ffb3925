package io.dcloud.canvas

import io.dcloud.uniapp.runtime.CanvasGradient

/** A gradient's end point; radius is 0 for a linear gradient. */
class GradientPos(val x: Float, val y: Float, val radius: Float = 0f)

/**
 * Keeps the colour stops in the order they were added, as the parallel arrays the renderer takes.
 */
abstract class ColorStopGradient(val startPos: GradientPos, val endPos: GradientPos) : CanvasGradient {
    var stopColors: Array<String> = arrayOf()
        private set
    var stopPoss = FloatArray(0)
        private set
    val stopCount: Int get() = stopColors.size

    /**
     * Offsets are neither sorted nor clamped. Red at 0 and blue at 0.5 give [red, blue] and [0.0,
     * 0.5].
     */
    override fun addColorStop(offset: Number, color: String) {
        stopColors += color
        // Both arrays grow together, so stopColors[i] pairs with stopPoss[i] and stopCount fits
        // both.
        stopPoss += offset.toFloat()
    }
}

class LinearGradient(x0: Float, y0: Float, x1: Float, y1: Float) :
    ColorStopGradient(GradientPos(x0, y0), GradientPos(x1, y1))

class RadialGradient(x0: Float, y0: Float, r0: Float, x1: Float, y1: Float, r1: Float) :
    ColorStopGradient(GradientPos(x0, y0, r0), GradientPos(x1, y1, r1))
