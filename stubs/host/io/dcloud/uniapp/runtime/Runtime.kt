// Stand-in for the host page framework's runtime: element, event, image and canvas types, and its frame provider.
package io.dcloud.uniapp.runtime

import android.graphics.Bitmap
import android.view.Choreographer

import io.dcloud.canvas.Path2DImpl
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsMapOf

import java.util.concurrent.CopyOnWriteArraySet

open class UniEvent(val type: String)

open class UniElementImpl(data: INodeData, pageNode: PageNode) {
    var component: IComponent? = null
    var layoutWidth = 0f
    var layoutHeight = 0f
    val attributeMap = utsMapOf<String, Any>()
}

open class UniImageElementImpl(var bitmap: Bitmap?) {
    @JvmField var textureId: Int = nextTextureId++

    /** What each canvas keeps for this image, by canvas id. */
    val payload = HashMap<String, Any>()

    /** Called by the page when the image is destroyed. */
    var destoryBitmapCallback: (() -> Unit)? = null

    fun getTextureId(): Int = textureId
    fun getImageWidth(): Int = bitmap?.width ?: 0
    fun getImageHeight(): Int = bitmap?.height ?: 0

    private companion object {
        var nextTextureId = 1
    }
}

interface CanvasGradient {
    fun addColorStop(offset: Number, color: String)
}

interface CanvasPattern

interface ImageData

interface TextMetrics {
    val width: Number
}

interface UniCanvasElement {
    var width: Number
    var height: Number
    fun getContext(contentType: String): CanvasRenderingContext2D?
    fun toDataURL(type: String? = null, encoderOptions: Any? = null): String
}

interface UniRenderTrigger {
    fun draw()
}

/** Calls draw() on every registered trigger once in the next frame after any number of triggerRender calls. */
class UniAnimationFrameProvider private constructor() {
    /** A context's finalizer may remove its trigger from another thread. */
    private val triggers = CopyOnWriteArraySet<UniRenderTrigger>()
    private val frame = Choreographer.FrameCallback { triggers.forEach { it.draw() } }

    fun addRenderTrigger(trigger: UniRenderTrigger) {
        triggers.add(trigger)
    }

    fun removeRenderTrigger(trigger: UniRenderTrigger) {
        triggers.remove(trigger)
    }

    fun triggerRender() {
        val choreographer = Choreographer.getInstance()
        choreographer.removeFrameCallback(frame)
        choreographer.postFrameCallback(frame)
    }

    companion object {
        private val instance = UniAnimationFrameProvider()
        fun getInstance(): UniAnimationFrameProvider = instance
    }
}

interface CanvasRenderingContext2D {
    var font: String
    var fillStyle: Any
    var strokeStyle: Any
    var globalAlpha: Number
    var globalCompositeOperation: String
    var lineCap: String
    var lineDashOffset: Number
    var lineJoin: String
    var lineWidth: Number
    var textAlign: String
    var miterLimit: Number
    var textBaseline: String
    fun getCanvas(): UniCanvasElement
    fun getLineDash(): UTSArray<Number>
    fun setLineDash(segments: UTSArray<Number>)
    fun arc(x: Number, y: Number, radius: Number, startAngle: Number, endAngle: Number, anticlockwise: Boolean)
    fun arcTo(x1: Number, y1: Number, x2: Number, y2: Number, radius: Number)
    fun beginPath()
    fun bezierCurveTo(cp1x: Number, cp1y: Number, cp2x: Number, cp2y: Number, x: Number, y: Number)
    fun clearRect(x: Number, y: Number, width: Number, height: Number)
    fun clip()
    fun closePath()
    fun createPattern(image: UniImageElementImpl, repetition: String): CanvasPattern
    fun createLinearGradient(x0: Number, y0: Number, x1: Number, y1: Number): CanvasGradient
    fun createRadialGradient(x0: Number, y0: Number, r0: Number, x1: Number, y1: Number, r1: Number): CanvasGradient
    /** Arguments left out are -1. */
    fun drawImage(imageResource: UniImageElementImpl, sx: Number, sy: Number, sWidth: Number = -1, sHeight: Number = -1,
        dx: Number = -1, dy: Number = -1, dWidth: Number = -1, dHeight: Number = -1)
    fun ellipse(x: Number, y: Number, radiusX: Number, radiusY: Number, rotation: Number, startAngle: Number, endAngle: Number, counterclockwise: Boolean)
    fun fill(fillRule: String)
    fun fill(path2D: Path2DImpl, fillRule: String)
    fun fillRect(x: Number, y: Number, width: Number, height: Number)
    fun fillText(text: String, x: Number, y: Number, maxWidth: Number)
    fun getImageData(sx: Number, sy: Number, sw: Number, sh: Number): ImageData
    fun isContextLost(): Boolean
    fun lineTo(x: Number, y: Number)
    fun measureText(text: String): TextMetrics
    fun moveTo(x: Number, y: Number)
    fun putImageData(imageData: ImageData, dx: Number, dy: Number)
    fun putImageData(imageData: ImageData, dx: Number, dy: Number, dirtyX: Number, dirtyY: Number, dirtyWidth: Number, dirtyHeight: Number)
    fun quadraticCurveTo(cpx: Number, cpy: Number, x: Number, y: Number)
    fun rect(x: Number, y: Number, width: Number, height: Number)
    fun restore()
    fun rotate(rotate: Number)
    fun scale(x: Number, y: Number)
    fun save()
    fun stroke()
    fun stroke(path: Path2DImpl)
    fun strokeRect(x: Number, y: Number, width: Number, height: Number)
    fun strokeText(text: String, x: Number, y: Number, maxWidth: Number)
    fun transform(scaleX: Number, skewY: Number, skewX: Number, scaleY: Number, translateX: Number, translateY: Number)
    fun setTransform(scaleX: Number, skewY: Number, skewX: Number, scaleY: Number, translateX: Number, translateY: Number)
    fun reset()
    fun resetTransform()
    fun translate(translateX: Number, translateY: Number)
}
