/*
 * A test fixture that builds one canvas as the host would. It gives tests short access to its
 * context, the renderer calls recorded for that context, what GCanvasJNI was handed for its canvas
 * id, a frame tick and a helper that isolates calls.
 */
package io.dcloud.canvas

import android.graphics.SurfaceTexture
import android.os.Looper

import com.taobao.gcanvas.GCanvasJNI

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.BasicComponentData

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

import java.time.Duration

/**
 * Each fixture gets a new page id, so canvas ids and the stub's shared per-id records never mix
 * between fixtures.
 */
private var pages = 0

/** A canvas joined as the host joins it: element, component data whose node is the element, component, view. */
class HostedCanvas(withView: Boolean = true) {
    val element = UniCanvasElementImpl(object : INodeData {}, PageNode())
    val component = CanvasComponent(PageProxy("page${++pages}"), BasicComponentData("canvas", element))
    /**
     * Lazy, so a surface is created only by tests that use one.
     */
    val surface by lazy { SurfaceTexture(0) }

    init {
        element.component = component
        // Without a view, mHostView stays null and the view getter below would fail.
        if (withView) component.mHostView = component.initComponentView(RuntimeEnvironment.getApplication())
    }

    val view get() = component.mHostView!!
    /**
     * Calls getContext each time; the tests expect the same instance back.
     */
    val ctx get() = element.getContext("2d") as CanvasRenderingContext2DImpl
    val calls get() = Shadow.extract<ShadowNativeContext>(ctx).calls
    val handed get() = GCanvasJNI.handed(component.getCanvasId())

    /**
     * Idling the main looper for 17 ms runs the pending frame callback.
     */
    fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))

    /** Runs [block] and returns the renderer calls it made. */
    fun callsOf(block: CanvasRenderingContext2DImpl.() -> Unit): List<String> {
        // Returns only the calls added during the block. This relies on the log only ever growing.
        val before = calls.size
        ctx.block()
        return calls.drop(before)
    }
}
