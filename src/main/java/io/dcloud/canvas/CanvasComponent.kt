/*
 * Hosts a canvas in the page layout: it picks a size when flex leaves a dimension open, creates
 * the UniCanvasView, and hands out one cached 2D rendering context tied to a page-and-component
 * canvas id. Surface callbacks flush that context when a surface appears, and turn surface loss
 * and reappearance into contextlost and contextrestored events. destroy tears down the view, then
 * the base class, then the context.
 */
package io.dcloud.canvas

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView

import com.taobao.gcanvas.GCanvasJNI

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.flexbox.FlexOutput
import io.dcloud.uniapp.runtime.CanvasRenderingContext2D
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.ComponentMeasureFunction
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.util.UniUtil

class CanvasComponent constructor(proxy: PageProxy, componentData: IComponentData) :
    BasicComponent<UniCanvasView?>(proxy, componentData) {

    /**
     * Once any surface has been destroyed this stays true, so every later
     * onSurfaceTextureAvailable may dispatch contextrestored; the first surface never does.
     */
    private var sendContextRestoredEvent = false //当前是否发生过contextlost
    /**
     * Created lazily by getContext and kept until destroy, so drawing state survives repeated
     * getContext calls.
     */
    private var renderingContext2D: CanvasRenderingContext2DImpl? = null

    init {
        setMeasureFunction(object : ComponentMeasureFunction {
            override fun measure(
                component: IComponent,
                width: Float,
                widthMode: FlexMeasureMode,
                height: Float,
                heightMode: FlexMeasureMode
            ): Long {
                // An open width falls back to 300 through UniUtil.value2px. An open height follows
                // an exact width at half its size (an exact 400 gives 200), and is otherwise 150
                // through value2px.
                var mWidth = width
                if (widthMode != FlexMeasureMode.EXACTLY) {
                    mWidth = UniUtil.value2px(300)
                }

                var mHeight = height
                if (heightMode != FlexMeasureMode.EXACTLY) {
                    if (widthMode == FlexMeasureMode.EXACTLY) {
                        mHeight = mWidth * 0.5f
                    } else {
                        mHeight = UniUtil.value2px(150)
                    }
                }
                return FlexOutput.make(mWidth, mHeight)
            }
        })
    }

    override fun initComponentView(context: Context): UniCanvasView {
        var uniCanvasView = UniCanvasView(context, getCanvasId())
        uniCanvasView.addSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // 这里强制重新刷新一下渲染上下文
                if (renderingContext2D != null) {
                    // Replays content already drawn through the context onto the new surface.
                    renderingContext2D?.forceFlush()
                }
                if (sendContextRestoredEvent && containsEvent("contextrestored")) {
                    dispatchEvent("contextrestored", UniEvent("contextrestored"))
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                sendContextRestoredEvent = true
                if (containsEvent("contextlost")) {
                    dispatchEvent("contextlost", UniEvent("contextlost"))
                }
                // 此处返回TRUE，会释放SurfaceTexture，返回false，需要调用者释放
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        })
        return uniCanvasView
    }

    /**
     * 得到节点对象
     */
    fun belongNode(): UniCanvasElementImpl? {
        // Returns null when the component data is not BasicComponentData or its node is not a
        // canvas element.
        return (componentData as? BasicComponentData)?.node as? UniCanvasElementImpl
    }

    /**
     * contentType is never read, so every call yields the same 2D context. Before that context is
     * built, the 2D type is set on the host view, or registered natively under the canvas id if
     * the view does not exist yet.
     */
    fun getContext(contentType: String): CanvasRenderingContext2D? {
        // 这里判断是否已经存在 renderingContext2D 保持属性不会丢失
        if (renderingContext2D == null) {
            if (mHostView != null) {
                mHostView?.setContextType(Spec.ContextType._2D)
            } else {
                GCanvasJNI.setWrapperContextType(getCanvasId(), Spec.ContextType._2D.value())
            }
            renderingContext2D = CanvasRenderingContext2DImpl(getCanvasId(), this);
        }
        return renderingContext2D
    }

    fun getCanvasId(): String {
        // Page p1 and component 5 give p1-5, so canvases on different pages get distinct ids.
        return "${proxy.pageId}-${getId()}"
    }

    /**
     * The context is nulled last, so a later getContext would build a fresh one.
     */
    override fun destroy() {
        mHostView?.onDestroy()
        super.destroy()
        renderingContext2D?.destroy()
        renderingContext2D = null
    }

    override fun setBackgroundColor(color: String?) {
        // 背景颜色设置到 hostView 上
        if (color != null) {
            // The color goes to the host view instead of the base implementation.
            hostView?.setBackgroundColor(color)
        }
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        // Returning true consumes width and height so the base class never applies them;
        // UniCanvasElementImpl.defaultStyle reads them from the attribute map instead.
        when (key) {
            "width" -> {
                return true // 拦截此属性
            }
            "height" -> {
                return true // 拦截此属性
            }
        }
        return super.setAttrProperty(key, value)
    }
}
