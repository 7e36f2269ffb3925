// Stand-in for the native GCanvas renderer, which runs only on Android devices: Robolectric shadows of the external
// funs of CanvasRenderingContext2DImpl and Path2DImpl. Per native handle it records each call with its arguments in
// order, "flush(true)" marking what a flush presented to screen; it keeps the RGBA pixels that putImageData writes
// and getImageData reads back, and measures text by the font last set. Freed handles are forgotten, never reused.
package io.dcloud.canvas

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

private val nextHandle = AtomicLong()
private val liveHandles: MutableSet<Long> = ConcurrentHashMap.newKeySet()

private fun newHandle(): Long = nextHandle.incrementAndGet().also { liveHandles += it }

@Implements(Path2DImpl::class)
class ShadowNativePath {
    @Implementation fun nativePathNew(): Long = newHandle()
    @Implementation fun nativePathFree(nativePtr: Long) { liveHandles -= nativePtr }
}

@Implements(CanvasRenderingContext2DImpl::class)
class ShadowNativeContext {
    /** The calls made with this context's handle, in order, each as name(arguments). */
    val calls = ArrayList<String>()
    /** RGBA pixels by (y shl 32 or x). */
    private val pixels = HashMap<Long, Int>()
    private var font = "10px sans-serif"

    private fun call(nativePtr: Long, name: String, vararg args: Any) {
        check(nativePtr in liveHandles) { "$name with freed native context $nativePtr" }
        calls += args.joinToString(", ", "$name(", ")") {
            when (it) {
                is FloatArray -> it.contentToString()
                is Array<*> -> it.contentToString()
                else -> it.toString()
            }
        }
    }

    private fun at(x: Int, y: Int): Long = (y.toLong() shl 32) or (x.toLong() and 0xffffffffL)

    @Implementation fun nativeContextNew(id: String): Long = newHandle().also { call(it, "contextNew", id) }
    @Implementation fun nativeContextFree(p: Long) { call(p, "contextFree"); liveHandles -= p }
    @Implementation fun nativeSetLineWidth(p: Long, v: Float) = call(p, "setLineWidth", v)
    @Implementation fun nativeSetBaseLine(p: Long, v: Int) = call(p, "setBaseLine", v)
    @Implementation fun nativeSetMiterLimit(p: Long, v: Float) = call(p, "setMiterLimit", v)
    @Implementation fun nativeSetTextAlign(p: Long, v: Int) = call(p, "setTextAlign", v)
    @Implementation fun nativeSetLineCap(p: Long, v: Int) = call(p, "setLineCap", v)
    @Implementation fun nativeSetLineJoin(p: Long, v: Int) = call(p, "setLineJoin", v)
    @Implementation fun nativeSetLineDashOffset(p: Long, v: Float) = call(p, "setLineDashOffset", v)
    @Implementation fun nativeSetGlobalAlpha(p: Long, v: Float) = call(p, "setGlobalAlpha", v)
    @Implementation fun nativeSetGlobalCompositeOperation(p: Long, v: Int) = call(p, "setGlobalCompositeOperation", v)
    @Implementation fun nativeSetFont(p: Long, v: String) { call(p, "setFont", v); font = v }
    @Implementation fun nativeArc(p: Long, x: Float, y: Float, r: Float, start: Float, end: Float, ccw: Boolean) =
        call(p, "arc", x, y, r, start, end, ccw)
    @Implementation fun nativeArcTo(p: Long, x1: Float, y1: Float, x2: Float, y2: Float, r: Float) =
        call(p, "arcTo", x1, y1, x2, y2, r)
    @Implementation fun nativeBeginPath(p: Long) = call(p, "beginPath")
    @Implementation fun nativeBezierCurveTo(p: Long, a: Float, b: Float, c: Float, d: Float, x: Float, y: Float) =
        call(p, "bezierCurveTo", a, b, c, d, x, y)
    @Implementation fun nativeClip(p: Long) = call(p, "clip")
    @Implementation fun nativeDrawImage(p: Long, texture: Int, sx: Float, sy: Float, sw: Float, sh: Float, dx: Float,
        dy: Float, dw: Float, dh: Float) = call(p, "drawImage", texture, sx, sy, sw, sh, dx, dy, dw, dh)
    @Implementation fun nativeFillRect(p: Long, x: Float, y: Float, w: Float, h: Float) = call(p, "fillRect", x, y, w, h)
    @Implementation fun nativeFillText(p: Long, text: String, x: Float, y: Float, max: Float) =
        call(p, "fillText", text, x, y, max)
    @Implementation fun nativeEllipse(p: Long, x: Float, y: Float, rx: Float, ry: Float, rotation: Float, start: Float,
        end: Float, ccw: Boolean) = call(p, "ellipse", x, y, rx, ry, rotation, start, end, ccw)
    @Implementation fun nativeLineTo(p: Long, x: Float, y: Float) = call(p, "lineTo", x, y)
    @Implementation fun nativeMoveTo(p: Long, x: Float, y: Float) = call(p, "moveTo", x, y)
    @Implementation fun nativeQuadraticCurveTo(p: Long, cx: Float, cy: Float, x: Float, y: Float) =
        call(p, "quadraticCurveTo", cx, cy, x, y)
    @Implementation fun nativeRect(p: Long, x: Float, y: Float, w: Float, h: Float) = call(p, "rect", x, y, w, h)
    @Implementation fun nativeRestore(p: Long) = call(p, "restore")
    @Implementation fun nativeRotate(p: Long, angle: Float) = call(p, "rotate", angle)
    @Implementation fun nativeScale(p: Long, x: Float, y: Float) = call(p, "scale", x, y)
    @Implementation fun nativeSetLineDash(p: Long, dash: FloatArray) = call(p, "setLineDash", dash)
    @Implementation fun nativeSave(p: Long) = call(p, "save")
    @Implementation fun nativeStroke(p: Long) = call(p, "stroke")
    @Implementation fun nativeStrokePath(p: Long, path: Long) = call(p, "strokePath", path)
    @Implementation fun nativeStrokeRect(p: Long, x: Float, y: Float, w: Float, h: Float) = call(p, "strokeRect", x, y, w, h)
    @Implementation fun nativeStrokeText(p: Long, text: String, x: Float, y: Float, max: Float) =
        call(p, "strokeText", text, x, y, max)
    @Implementation fun nativeTransform(p: Long, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) =
        call(p, "transform", a, b, c, d, e, f)
    @Implementation fun nativeSetTransform(p: Long, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) =
        call(p, "setTransform", a, b, c, d, e, f)
    @Implementation fun nativeResetTransform(p: Long) = call(p, "resetTransform")
    @Implementation fun nativeReset(p: Long) = call(p, "reset")
    @Implementation fun nativeTranslate(p: Long, x: Float, y: Float) = call(p, "translate", x, y)
    @Implementation fun nativeClosePath(p: Long) = call(p, "closePath")
    @Implementation fun nativeSetFillStyle(p: Long, style: String) = call(p, "setFillStyle", style)
    @Implementation fun nativeSetStrokeStyle(p: Long, style: String) = call(p, "setStrokeStyle", style)
    @Implementation fun nativeSetStyleImagePattern(p: Long, texture: Int, repetition: String, isStroke: Boolean) =
        call(p, "setStyleImagePattern", texture, repetition, isStroke)
    @Implementation fun nativeSetStyleLinearGradient(p: Long, x0: Float, y0: Float, x1: Float, y1: Float, count: Int,
        colors: Array<String>, poss: FloatArray, isStroke: Boolean) =
        call(p, "setStyleLinearGradient", x0, y0, x1, y1, count, colors, poss, isStroke)
    @Implementation fun nativeSetStyleRadialGradient(p: Long, x0: Float, y0: Float, r0: Float, x1: Float, y1: Float,
        r1: Float, count: Int, colors: Array<String>, poss: FloatArray, isStroke: Boolean) =
        call(p, "setStyleRadialGradient", x0, y0, r0, x1, y1, r1, count, colors, poss, isStroke)
    @Implementation fun nativeFill(p: Long, rule: Int) = call(p, "fill", rule)
    @Implementation fun nativeFillPath(p: Long, path: Long, rule: Int) = call(p, "fillPath", path, rule)
    @Implementation fun nativeClearRect(p: Long, x: Float, y: Float, w: Float, h: Float) = call(p, "clearRect", x, y, w, h)
    @Implementation fun nativeFlush(p: Long, toScreen: Boolean) = call(p, "flush", toScreen)

    /** Half the font's pixel size for each character. */
    @Implementation fun nativeMeasureText(p: Long, text: String): Float {
        call(p, "measureText", text)
        // Text width here ignores glyph shapes, unlike a real canvas, which measures each glyph in
        // the font that was set; with the font "bold 16px serif", "abc" gives 3 × 16 / 2 = 24, and
        // a font with no px size counts as 10px.
        val size = Regex("""([\d.]+)px""").find(font)?.groupValues?.get(1)?.toFloat() ?: 10f
        return text.length * size / 2
    }

    /** Writes the image's dirty rectangle at (dx, dy). */
    @Implementation fun nativePutImageData(p: Long, image: ImageDataImpl, dx: Float, dy: Float, dirtyX: Float,
        dirtyY: Float, dirtyWidth: Float, dirtyHeight: Float) {
        call(p, "putImageData", image.width, image.height, dx, dy, dirtyX, dirtyY, dirtyWidth, dirtyHeight)
        val src = image.getByteBuffer()!!
        for (y in maxOf(0, dirtyY.toInt()) until minOf(image.height, (dirtyY + dirtyHeight).toInt())) {
            for (x in maxOf(0, dirtyX.toInt()) until minOf(image.width, (dirtyX + dirtyWidth).toInt())) {
                pixels[at(dx.toInt() + x, dy.toInt() + y)] = src.getInt((y * image.width + x) * 4)
            }
        }
    }

    /** Reads back the pixels put so far; transparent where nothing was put. */
    @Implementation fun nativeGetImageData(p: Long, sx: Float, sy: Float, sw: Float, sh: Float): ImageDataImpl {
        call(p, "getImageData", sx, sy, sw, sh)
        // Only putImageData fills this pixel store. fillRect, stroke, drawImage and the other
        // drawing calls are recorded but paint nothing, so reading back drawn content gives
        // transparent zeros. Under the canvas standard, getImageData would return everything
        // rendered.
        val out = ByteBuffer.allocate(sw.toInt() * sh.toInt() * 4)
        for (y in 0 until sh.toInt()) {
            for (x in 0 until sw.toInt()) {
                out.putInt((y * sw.toInt() + x) * 4, pixels[at(sx.toInt() + x, sy.toInt() + y)] ?: 0)
            }
        }
        return ImageDataImpl(sw.toInt(), sh.toInt(), out.array())
    }
}
