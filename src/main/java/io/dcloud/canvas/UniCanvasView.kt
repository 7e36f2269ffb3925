package io.dcloud.canvas

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView

import com.taobao.gcanvas.GCanvasJNI

/**
 * The canvas's view: hands its surface, and the loss of it, to the renderer for its canvas id,
 * then to every listener added with addSurfaceTextureListener.
 */
class UniCanvasView(context: Context, private val canvasId: String) : TextureView(context),
    TextureView.SurfaceTextureListener {

    private val listeners = ArrayList<SurfaceTextureListener>()

    init {
        // The view is its own listener, so the renderer hears of the surface first. Setting
        // another listener in its place cuts the renderer off.
        surfaceTextureListener = this
    }

    fun addSurfaceTextureListener(listener: SurfaceTextureListener) {
        listeners.add(listener)
    }

    fun setContextType(type: Spec.ContextType) {
        GCanvasJNI.setContextType(canvasId, type.value())
    }

    /** The renderer clears to this colour; a TextureView takes no background drawable. */
    fun setBackgroundColor(color: String) {
        GCanvasJNI.setBackgroundColor(canvasId, color)
    }

    fun onDestroy() {
        // After this, surface events reach only the renderer.
        listeners.clear()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The renderer takes the new surface before any listener hears of it.
        GCanvasJNI.onSurfaceChanged(canvasId, surface, width, height)
        listeners.forEach { it.onSurfaceTextureAvailable(surface, width, height) }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        GCanvasJNI.onSurfaceChanged(canvasId, surface, width, height)
        listeners.forEach { it.onSurfaceTextureSizeChanged(surface, width, height) }
    }

    /** The surface is released unless a listener keeps it. */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The renderer loses the surface even when a listener keeps it.
        GCanvasJNI.onSurfaceDestroyed(canvasId)
        // Each listener is called left of the &&, so every listener runs. The surface is released
        // only if all of them return true.
        return listeners.fold(true) { release, listener -> listener.onSurfaceTextureDestroyed(surface) && release }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        listeners.forEach { it.onSurfaceTextureUpdated(surface) }
    }
}
