// Stand-in for the host page framework's component base: the members a component of this module uses.
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.view.View

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent

interface IComponent

interface IComponentData {
    val id: String
}

class BasicComponentData(override val id: String, val node: UniElementImpl?) : IComponentData

interface ComponentMeasureFunction {
    fun measure(component: IComponent, width: Float, widthMode: FlexMeasureMode, height: Float, heightMode: FlexMeasureMode): Long
}

abstract class BasicComponent<T : View?>(val proxy: PageProxy, val componentData: IComponentData) : IComponent {
    /** The view the page made with initComponentView; null until then and after destroy. */
    @JvmField var mHostView: T? = null
    val hostView: T? get() = mHostView

    /** Called by the page's layout to size the component. */
    @JvmField var measureFunction: ComponentMeasureFunction? = null

    /** Listeners the page registers, by event type. */
    val eventListeners = HashMap<String, (UniEvent) -> Unit>()

    fun getId(): String = componentData.id

    fun setMeasureFunction(function: ComponentMeasureFunction) {
        measureFunction = function
    }

    fun containsEvent(type: String): Boolean = eventListeners.containsKey(type)

    fun dispatchEvent(type: String, event: UniEvent) {
        eventListeners[type]?.invoke(event)
    }

    abstract fun initComponentView(context: Context): T

    /** Returns true when the component handled the attribute itself; the page applies the rest. */
    open fun setAttrProperty(key: String?, value: Any?): Boolean = false

    open fun setBackgroundColor(color: String?) {}

    open fun destroy() {
        mHostView = null
    }
}
