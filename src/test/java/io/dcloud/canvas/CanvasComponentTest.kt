/*
 * Checks the canvas component through a HostedCanvas. The tests cover how its measure function
 * sizes the canvas, which attributes it turns into default style, and how the view's surface loss
 * and return become contextlost and contextrestored events plus a replayed flush. They also check
 * that each canvas gets one context and what destroy releases. Renderer calls are read from the
 * native-context shadow, and what was handed for each canvas id is read from the GCanvasJNI stub.
 */
package io.dcloud.canvas

import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode.EXACTLY
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode.UNDEFINED

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class CanvasComponentTest {
    @Test
    fun measuresDefaultOrHalfTheExactWidth() {
        val canvas = HostedCanvas()
        // Passes the two sizes with their modes and unpacks the Long result: the width from the
        // high 32 bits, the height from the low 32.
        fun measure(width: Float, widthExact: Boolean, height: Float, heightExact: Boolean): Pair<Float, Float> {
            val out = canvas.component.measureFunction!!.measure(canvas.component, width,
                if (widthExact) EXACTLY else UNDEFINED, height, if (heightExact) EXACTLY else UNDEFINED)
            return Float.fromBits((out shr 32).toInt()) to Float.fromBits(out.toInt())
        }
        // With no exact size the default is 300x150. With an exact width of 400 the height is half
        // of it, 200. An exact height is kept, and the width stays at the 300 default unless it is
        // exact too.
        assertEquals(300f to 150f, measure(0f, false, 0f, false))
        assertEquals(400f to 200f, measure(400f, true, 0f, false))
        assertEquals(400f to 50f, measure(400f, true, 50f, true))
        assertEquals(300f to 50f, measure(0f, false, 50f, true))
    }

    @Test
    fun interceptsWidthAndHeightIntoDefaultStyle() {
        val canvas = HostedCanvas()
        // Only width and height are claimed (true) and copied into defaultStyle; id returns false
        // and stays out of it.
        canvas.element.attributeMap.putAll(mapOf("width" to "320px", "height" to "80px", "id" to "c"))
        assertTrue(canvas.component.setAttrProperty("width", "320px"))
        assertTrue(canvas.component.setAttrProperty("height", "80px"))
        assertFalse(canvas.component.setAttrProperty("id", "c"))
        assertEquals(mapOf("width" to "320px", "height" to "80px"), canvas.element.defaultStyle)
    }

    @Test
    fun surfaceLossAndRestoreFireEventsAndReplay() {
        val canvas = HostedCanvas()
        val events = ArrayList<String>()
        canvas.component.eventListeners["contextlost"] = { events += it.type }
        canvas.component.eventListeners["contextrestored"] = { events += it.type }
        val listener = canvas.view.surfaceTextureListener!!
        // Drawing before any surface exists leaves the context dirty. The first surface then
        // flushes it, with no event because nothing was lost before.
        canvas.ctx.fillRect(0, 0, 1, 1)
        listener.onSurfaceTextureAvailable(canvas.surface, 10, 5)
        assertEquals(listOf<String>(), events)
        assertEquals("flush(true)", canvas.calls.last())
        listener.onSurfaceTextureDestroyed(canvas.surface)
        assertEquals(listOf("contextlost"), events)
        // After a loss, the next surface fires contextrestored and replays the drawing with
        // exactly one flush(true).
        val replay = canvas.callsOf { listener.onSurfaceTextureAvailable(canvas.surface, 10, 5) }
        assertEquals(listOf("contextlost", "contextrestored"), events)
        assertEquals(listOf("flush(true)"), replay)
        // Expected order: the context type is handed on creation, then each surface size, the
        // loss, and the new size.
        assertEquals(listOf("contextType 0", "surface 10x5", "surface lost", "surface 10x5"), canvas.handed)
        canvas.component.setBackgroundColor("#00ff00")
        assertEquals("backgroundColor #00ff00", canvas.handed.last())
    }

    @Test
    fun restoreFollowsLossEvenWithoutALostListener() {
        val canvas = HostedCanvas()
        val events = ArrayList<String>()
        // Only a restored listener is set; restoring must not depend on anyone having listened for
        // the loss.
        canvas.component.eventListeners["contextrestored"] = { events += it.type }
        val listener = canvas.view.surfaceTextureListener!!
        listener.onSurfaceTextureDestroyed(canvas.surface)
        listener.onSurfaceTextureAvailable(canvas.surface, 10, 5)
        assertEquals(listOf("contextrestored"), events)
    }

    @Test
    fun oneContextPerCanvasTypedOnTheViewOrTheWrapper() {
        val canvas = HostedCanvas()
        // A second getContext returns the same object. Its id is the page id plus "-canvas", and
        // only one native context is created.
        assertSame(canvas.ctx, canvas.component.getContext("2d"))
        assertEquals("${canvas.component.proxy.pageId}-canvas", canvas.ctx.canvasId)
        assertEquals(listOf("contextNew(${canvas.ctx.canvasId})"), canvas.calls)
        assertEquals(listOf("contextType 0"), canvas.handed)
        // Without a view the type is handed as a wrapper context type instead.
        val viewless = HostedCanvas(withView = false)
        viewless.ctx
        assertEquals(listOf("wrapperContextType 0"), viewless.handed)
    }

    @Test
    fun destroyReleasesViewAndNativeContext() {
        val canvas = HostedCanvas()
        val ctx = canvas.ctx
        assertSame(canvas.element, ctx.getCanvas())
        assertFalse(ctx.isContextLost())
        // After destroy the context reports lost, the host view is cleared, and the native context
        // is freed last.
        canvas.component.destroy()
        assertTrue(ctx.isContextLost())
        assertNull(canvas.component.mHostView)
        assertEquals("contextFree()", Shadow.extract<ShadowNativeContext>(ctx).calls.last())
    }
}
