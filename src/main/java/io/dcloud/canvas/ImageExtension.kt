/*
 * Uploads an image's bitmap as an RGBA GL_TEXTURE_2D texture for one canvas id, at most once per
 * id; it returns true on the first upload and false after that.
 */
package io.dcloud.canvas

import android.opengl.GLES20

import com.taobao.gcanvas.GCanvasJNI

import io.dcloud.uniapp.runtime.UniImageElementImpl

fun UniImageElementImpl.bindTexture(canvasId: String): Boolean {
    if (payload[canvasId] == null) {
        GCanvasJNI.bindTexture(
            canvasId,
            bitmap,
            textureId,
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE
        )
        payload[canvasId] = textureId
        // Registers a callback that removes the texture from every canvas recorded in payload.
        destoryBitmapCallback = {
            payload.forEach {
                if (it.value is Int) {
                    GCanvasJNI.removeTexture(it.key, it.value as Int)
                }
            }
        }
        return true;
    }
    return false;
}
