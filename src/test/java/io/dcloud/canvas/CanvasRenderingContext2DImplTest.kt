/*
 * Checks that each call on the 2D context becomes the expected renderer call, recorded as a string
 * by the native-context shadow. The areas covered are style setters with their accepted values and
 * codes, paths, shapes, text and transforms, and the three drawImage forms with texture binding
 * per canvas. The tests also cover flushing once per frame only when something changed,
 * putImageData read back through getImageData, and measureText. Each test builds a fresh
 * HostedCanvas, and callsOf isolates what one block sends.
 */
package io.dcloud.canvas

import android.graphics.Bitmap

import com.taobao.gcanvas.GCanvasJNI

import io.dcloud.uniapp.runtime.UniImageElementImpl
import io.dcloud.uniapp.util.TypeFaceUtil
import io.dcloud.uts.UTSArray

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import kotlin.reflect.KMutableProperty0

@RunWith(RobolectricTestRunner::class)
class CanvasRenderingContext2DImplTest {
    private val canvas = HostedCanvas()
    private val ctx = canvas.ctx
    /**
     * A 4x3 image, so the short drawImage forms can be checked against its natural size.
     */
    private val image = UniImageElementImpl(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))

    @Test
    fun drawingStateReachesTheRenderer() {
        // Registering the family's path here is what lets the font setter hand that file to the
        // renderer, as the fontFamilies assertion checks.
        TypeFaceUtil.mFontPathCache["Serif2"] = "/fonts/serif2.ttf"
        val pattern = ctx.createPattern(image, "repeat-x")
        // Two stops should reach the renderer as a count of 2 with parallel arrays: colours [red,
        // blue] and offsets [0.0, 0.5].
        val linear = ctx.createLinearGradient(0, 1, 2, 3).apply { addColorStop(0, "red"); addColorStop(0.5, "blue") }
        val radial = ctx.createRadialGradient(0, 1, 2, 3, 4, 5).apply { addColorStop(1, "green") }
        val calls = canvas.callsOf {
            font = "12px Serif2"
            fillStyle = "#123456"
            fillStyle = pattern
            strokeStyle = linear
            strokeStyle = radial
            globalAlpha = 0.5
            lineDashOffset = 2
            setLineDash(UTSArray<Number>().apply { add(4); add(1.5) })
        }
        assertEquals("/fonts/serif2.ttf", GCanvasJNI.fontFamilies["Serif2"])
        assertEquals(listOf("setFont(12px Serif2)", "setFillStyle(#123456)",
            "setStyleImagePattern(${image.textureId}, repeat-x, false)",
            "setStyleLinearGradient(0.0, 1.0, 2.0, 3.0, 2, [red, blue], [0.0, 0.5], true)",
            "setStyleRadialGradient(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 1, [green], [1.0], true)",
            "setGlobalAlpha(0.5)", "setLineDashOffset(2.0)", "setLineDash([4.0, 1.5])"), calls)
        // The getters return the very objects that were set, not copies.
        assertSame(pattern, ctx.fillStyle)
        assertSame(radial, ctx.strokeStyle)
        // getLineDash gives back the numbers as given (4 and 1.5), although the renderer received
        // floats.
        assertEquals(listOf<Number>(4, 1.5), ctx.getLineDash())
        // A value that is neither a string, a gradient nor a pattern sends nothing and leaves the
        // previous style in place.
        assertEquals(listOf<String>(), canvas.callsOf { fillStyle = 5; strokeStyle = 5 })
        assertSame(pattern, ctx.fillStyle)
        ctx.strokeStyle = pattern
        assertSame(pattern, ctx.strokeStyle)
    }

    @Test
    fun styleNamesMapToCodesAndUnknownNamesAreIgnored() {
        // A name's index in its list is the code sent to the setter. For example, "round" sends
        // setLineJoin(2) but setLineCap(1).
        val names: Map<KMutableProperty0<String>, List<String>> = mapOf(
            ctx::globalCompositeOperation to listOf("source-over", "source-atop", "source-in", "source-out",
                "destination-over", "destination-atop", "destination-in", "destination-out", "lighter", "copy", "xor"),
            ctx::lineCap to listOf("butt", "round", "square"),
            ctx::lineJoin to listOf("miter", "bevel", "round"),
            ctx::textAlign to listOf("start", "end", "left", "center", "right"),
            ctx::textBaseline to listOf("alphabetic", "middle", "top", "hanging", "bottom", "ideographic"))
        val setters = listOf("setGlobalCompositeOperation", "setLineCap", "setLineJoin", "setTextAlign", "setBaseLine")
        for ((property, setter) in names.keys.zip(setters)) {
            names.getValue(property).forEachIndexed { code, name ->
                assertEquals(listOf("$setter($code)"), canvas.callsOf { property.set(name) })
            }
            // The empty string sends code 0, while an unknown name sends nothing. The getter then
            // still reads "", the last accepted value.
            assertEquals(listOf("$setter(0)"), canvas.callsOf { property.set("") })
            assertEquals(listOf<String>(), canvas.callsOf { property.set("bogus") })
            assertEquals("", property.get())
        }
    }

    @Test
    fun outOfRangeOrNaNAlphaWidthAndMiterAreIgnored() {
        // Zero, negative and NaN widths and miter limits are dropped and the previous 0.25 is
        // kept; 3 is sent as 3.0.
        for ((property, setter) in listOf(ctx::lineWidth to "setLineWidth", ctx::miterLimit to "setMiterLimit")) {
            property.set(0.25f)
            assertEquals(listOf<String>(), canvas.callsOf { property.set(0); property.set(-1); property.set(Float.NaN) })
            assertEquals(0.25f, property.get())
            assertEquals(listOf("$setter(3.0)"), canvas.callsOf { property.set(3) })
        }
        // Alpha is accepted only within 0..1. -1, NaN and 3 are dropped, while 0 is sent.
        ctx.globalAlpha = 0.25f
        assertEquals(listOf<String>(), canvas.callsOf { globalAlpha = -1; globalAlpha = Float.NaN; globalAlpha = 3 })
        assertEquals(0.25f, ctx.globalAlpha)
        assertEquals(listOf("setGlobalAlpha(0.0)"), canvas.callsOf { globalAlpha = 0 })
    }

    @Test
    fun pathsShapesTextAndTransformsReachTheRenderer() {
        val path = Path2DImpl()
        val calls = canvas.callsOf {
            beginPath(); moveTo(1, 2); lineTo(3, 4); arc(5, 6, 7, 0, 1, true); arcTo(1, 2, 3, 4, 5)
            bezierCurveTo(1, 2, 3, 4, 5, 6); quadraticCurveTo(1, 2, 3, 4); rect(1, 2, 3, 4)
            // Fill rules map to codes ("evenodd" to 1, "nonzero" to 0). The Path2D forms send the
            // path's native pointer.
            ellipse(1, 2, 3, 4, 5, 6, 7, false); closePath(); fill("evenodd"); fill("nonzero"); fill(path, "evenodd")
            fill(path, "nonzero"); stroke(); stroke(path); clip(); fillRect(1, 2, 3, 4); strokeRect(1, 2, 3, 4)
            // Text calls with empty text send nothing, so only the "a" and "b" calls appear below.
            clearRect(1, 2, 3, 4); fillText("", 0, 0, 9); fillText("a", 1, 2, 9); strokeText("", 0, 0, 9)
            strokeText("b", 1, 2, 9); save(); rotate(1); scale(2, 3); translate(4, 5); transform(1, 2, 3, 4, 5, 6)
            setTransform(6, 5, 4, 3, 2, 1); resetTransform(); restore(); reset()
        }
        val p = path.getNativePtr()
        assertEquals(listOf("beginPath()", "moveTo(1.0, 2.0)", "lineTo(3.0, 4.0)", "arc(5.0, 6.0, 7.0, 0.0, 1.0, true)",
            "arcTo(1.0, 2.0, 3.0, 4.0, 5.0)", "bezierCurveTo(1.0, 2.0, 3.0, 4.0, 5.0, 6.0)",
            "quadraticCurveTo(1.0, 2.0, 3.0, 4.0)", "rect(1.0, 2.0, 3.0, 4.0)",
            "ellipse(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, false)", "closePath()", "fill(1)", "fill(0)", "fillPath($p, 1)",
            "fillPath($p, 0)", "stroke()", "strokePath($p)", "clip()", "fillRect(1.0, 2.0, 3.0, 4.0)",
            "strokeRect(1.0, 2.0, 3.0, 4.0)", "clearRect(1.0, 2.0, 3.0, 4.0)", "fillText(a, 1.0, 2.0, 9.0)",
            "strokeText(b, 1.0, 2.0, 9.0)", "save()", "rotate(1.0)", "scale(2.0, 3.0)", "translate(4.0, 5.0)",
            "transform(1.0, 2.0, 3.0, 4.0, 5.0, 6.0)", "setTransform(6.0, 5.0, 4.0, 3.0, 2.0, 1.0)", "resetTransform()",
            "restore()", "reset()"), calls)
    }

    @Test
    fun drawImageInItsThreeFormsBindsTheTextureOncePerCanvas() {
        val t = image.textureId
        val calls = canvas.callsOf {
            // The short forms draw the whole 4x3 source. The three-argument form takes 5,6 as the
            // destination at the natural size, giving 0,0,4,3 to 5,6,4,3; the five-argument form
            // scales to 8x9.
            drawImage(image, 5, 6)
            drawImage(image, 5, 6, 8, 9)
            drawImage(image, 1, 2, 3, 2, 5, 6, 8, 9)
        }
        assertEquals(listOf("drawImage($t, 0.0, 0.0, 4.0, 3.0, 5.0, 6.0, 4.0, 3.0)",
            "drawImage($t, 0.0, 0.0, 4.0, 3.0, 5.0, 6.0, 8.0, 9.0)",
            "drawImage($t, 1.0, 2.0, 3.0, 2.0, 5.0, 6.0, 8.0, 9.0)"), calls)
        val other = HostedCanvas()
        other.ctx.fillStyle = ctx.createPattern(image, "repeat")
        // Three draws bind the texture only once for this canvas. The other canvas's pattern binds
        // it under its own id, not this one.
        assertEquals(listOf("contextType 0", "bindTexture $t"), canvas.handed)
        // Destroying the image removes its texture from every canvas that bound it.
        image.destoryBitmapCallback!!()
        assertEquals("removeTexture $t", canvas.handed.last())
        assertEquals(listOf("contextType 0", "bindTexture $t", "removeTexture $t"), other.handed)
    }

    @Test
    fun oneFlushPerFrameAndOnlyWhenDirty() {
        // beginPath alone does not mark the context dirty, but fillRect or lineTo do.
        ctx.beginPath()
        assertFalse(ctx.testIsFlush())
        ctx.fillRect(0, 0, 1, 1)
        ctx.lineTo(1, 1)
        assertTrue(ctx.testIsFlush())
        assertEquals(listOf("flush(true)"), canvas.callsOf { canvas.frame() })
        assertFalse(ctx.testIsFlush())
        // When nothing changed, a frame, draw() and flush() send nothing. forceFlush below flushes
        // regardless.
        assertEquals(listOf<String>(), canvas.callsOf { canvas.frame(); draw(); flush() })
        assertEquals(listOf("stroke()", "flush(true)"), canvas.callsOf { stroke(); canvas.frame() })
        assertEquals(listOf("flush(true)"), canvas.callsOf { forceFlush() })
    }

    @Test
    fun putImageDataIsReadBackAfterAFlush() {
        val rgba = ByteArray(2 * 2 * 4) { (it + 1).toByte() }
        // Bytes 1 to 16 are placed at dx 1, so the 3x2 read has an empty column 0 and the image in
        // columns 1 and 2.
        ctx.putImageData(ImageDataImpl(2, 2, rgba), 1, 0)
        // Only the dirty rect at 1,1 of size 1x1 is copied. With dx 1 it lands on pixel 2,1,
        // replacing rgba bytes 12..15 with 9s.
        ctx.putImageData(ImageDataImpl(2, 2, ByteArray(16) { 9 }), 1, 0, 1, 1, 1, 1)
        val out = ctx.getImageData(0, 0, 3, 2) as ImageDataImpl
        assertEquals(3 to 2, out.width to out.height)
        val expected = ByteArray(4) + rgba.copyOfRange(0, 8) + ByteArray(4) + rgba.copyOfRange(8, 12) + ByteArray(4) { 9 }
        assertTrue(expected.contentEquals(out.getByteBuffer()!!.array()))
        // The read is preceded by a flush, so queued puts reach the renderer first.
        assertEquals(listOf("flush(true)", "getImageData(0.0, 0.0, 3.0, 2.0)"), canvas.calls.takeLast(2))
    }

    @Test
    fun measureTextFlushesWithoutPresentingAndSkipsEmptyText() {
        ctx.font = "16px sans-serif"
        // Measuring flushes without presenting (flush(false)). Four characters at 16px are
        // expected to measure 32; empty text gives 0 and sends nothing.
        val calls = canvas.callsOf { assertEquals(32f, measureText("abcd").width) }
        assertEquals(listOf("flush(false)", "measureText(abcd)"), calls)
        assertEquals(listOf<String>(), canvas.callsOf { assertEquals(0f, measureText("").width) })
    }
}
