// The start: does the host page framework's part for one <canvas> and runs a page script on it, under Robolectric
// with the renderer's stand-in. Run it with: mvn -q test -Dtest=CanvasExample
package io.dcloud.canvas

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.View.MeasureSpec

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.BasicComponentData

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

import java.time.Duration

/**
 * Draws a small scene on one canvas the way a host page would, and prints what each step gives.
 */
@RunWith(RobolectricTestRunner::class)
class CanvasExample {
    @Test
    fun run() {
        // The host's part: page, element with its attributes, component data, component, view, surface, listeners.
        val element = UniCanvasElementImpl(object : INodeData {}, PageNode())
        val component = CanvasComponent(PageProxy("page1"), BasicComponentData("canvas1", element))
        element.component = component
        // Each attribute goes into the element's map before setAttrProperty is called. The printed
        // Boolean says whether the canvas claims the key; the component test expects true for
        // width and height and false for others such as id.
        for ((key, value) in mapOf("width" to "200px", "height" to "100px")) {
            element.attributeMap[key] = value
            println("setAttrProperty($key) handled by the canvas: ${component.setAttrProperty(key, value)}")
        }
        println("defaultStyle: ${element.defaultStyle}")
        val view = component.initComponentView(RuntimeEnvironment.getApplication())
        component.mHostView = view
        // Width 200 exact and height undefined. Per the component test, an exact width gives a
        // height of half that width, so this measures 200x100.
        val size = component.measureFunction!!.measure(component, 200f, FlexMeasureMode.EXACTLY, 0f, FlexMeasureMode.UNDEFINED)
        // The size comes back packed into one Long. The width's float bits are in the high 32 bits
        // and the height's in the low 32, so a shift and a truncation each recover one Float.
        val width = Float.fromBits((size shr 32).toInt()).toInt()
        val height = Float.fromBits(size.toInt()).toInt()
        println("measured: ${width}x$height")
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val events = ArrayList<String>()
        component.eventListeners["contextlost"] = { events += it.type }
        component.eventListeners["contextrestored"] = { events += it.type }
        // The listener is called directly, as the system would call it when a surface appears.
        // This is the point where the renderer learns the surface and its size.
        val surface = SurfaceTexture(0)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, width, height)

        // The page script.
        val ctx = element.getContext("2d")!!
        ctx.fillStyle = "#336699"
        // The gradient runs across the full measured width, from x 0 to x 200.
        val gradient = ctx.createLinearGradient(0, 0, width, 0)
        gradient.addColorStop(0, "red")
        gradient.addColorStop(1, "blue")
        ctx.fillStyle = gradient
        ctx.font = "16px sans-serif"
        ctx.fillRect(10, 10, 100, 50)
        ctx.fillText("Hello, canvas", 10, 80, width)
        println("measureText(\"Hello, canvas\").width: ${ctx.measureText("Hello, canvas").width}")
        // One opaque red pixel as RGBA bytes. Four copies make the 16 bytes of a 2x2 image.
        val red = byteArrayOf(0xff.toByte(), 0, 0, 0xff.toByte())
        ctx.putImageData(ImageDataImpl(2, 2, red + red + red + red), 0, 0)
        // 17 ms is about one frame. This lets the frame callback run, which flushes the drawing
        // made dirty above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
        for (url in listOf(element.toDataURL("image/png"), element.toDataURL("image/jpeg", 0.5))) {
            println("toDataURL: ${url.substringBefore(',')}, ${url.length} characters")
        }
        // Losing and then regaining the surface should record contextlost and then
        // contextrestored.
        view.surfaceTextureListener!!.onSurfaceTextureDestroyed(surface)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, width, height)
        println("events: $events")
        // The shadow is taken before destroy so its call log is still readable; its last entry is
        // expected to be contextFree().
        val renderer = Shadow.extract<ShadowNativeContext>(ctx)
        component.destroy()
        println("renderer calls:\n  " + renderer.calls.joinToString("\n  "))
        println("isContextLost after destroy: ${ctx.isContextLost()}")
    }
}
