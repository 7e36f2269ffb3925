// Stand-in for the GCanvas renderer's Java API, whose native part runs only on Android devices: it records,
// per canvas id, what it is handed.
package com.taobao.gcanvas

import android.graphics.Bitmap
import android.graphics.SurfaceTexture

object GCanvasJNI {
    private val records = HashMap<String, MutableList<String>>()

    /** Font files registered with the renderer, by family. */
    val fontFamilies = HashMap<String, String>()

    /** What the renderer was handed for one canvas, in order. */
    fun handed(canvasId: String): List<String> = records[canvasId].orEmpty()

    private fun hand(canvasId: String, what: String) {
        records.getOrPut(canvasId) { ArrayList() }.add(what)
    }

    fun setWrapperContextType(canvasId: String, type: Int) = hand(canvasId, "wrapperContextType $type")

    fun setContextType(canvasId: String, type: Int) = hand(canvasId, "contextType $type")

    fun setBackgroundColor(canvasId: String, color: String) = hand(canvasId, "backgroundColor $color")

    fun onSurfaceChanged(canvasId: String, surface: SurfaceTexture, width: Int, height: Int) =
        hand(canvasId, "surface ${width}x$height")

    fun onSurfaceDestroyed(canvasId: String) = hand(canvasId, "surface lost")

    fun bindTexture(canvasId: String, bitmap: Bitmap?, textureId: Int, target: Int, level: Int, internalFormat: Int,
        format: Int, type: Int) = hand(canvasId, "bindTexture $textureId")

    fun removeTexture(canvasId: String, textureId: Int) = hand(canvasId, "removeTexture $textureId")

    fun addFontFamily(families: Array<String>, paths: Array<String>) {
        families.forEachIndexed { i, family -> fontFamilies[family] = paths[i] }
    }
}
