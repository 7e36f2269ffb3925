package io.dcloud.canvas

object Spec {
    /** The kind of context a canvas draws with; the renderer takes its value. */
    enum class ContextType {
        _2D;

        /**
         * The ordinal is what the renderer gets, so _2D is 0 and reordering constants changes it.
         */
        fun value(): Int = ordinal
    }
}
