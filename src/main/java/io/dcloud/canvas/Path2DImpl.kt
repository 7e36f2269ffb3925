package io.dcloud.canvas

/**
 * A path kept by the native renderer; its handle is freed when the object is collected.
 */
class Path2DImpl {
    private val mNativePtr: Long = nativePathNew()

    private external fun nativePathNew(): Long
    private external fun nativePathFree(nativePtr: Long)

    fun getNativePtr(): Long = mNativePtr

    /**
     * This runs on the finalizer thread, so keep the object reachable while its pointer is used.
     */
    protected fun finalize() {
        nativePathFree(mNativePtr)
    }
}
