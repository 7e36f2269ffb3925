package io.dcloud.canvas

import io.dcloud.uniapp.runtime.ImageData

import java.nio.ByteBuffer

/**
 * Pixels as the renderer reads and writes them: width * height * 4 RGBA bytes, row by row.
 */
class ImageDataImpl(val width: Int, val height: Int, private val data: ByteArray) : ImageData {
    /**
     * The buffer wraps data without copying it, so writes through the buffer change data.
     */
    fun getByteBuffer(): ByteBuffer? = ByteBuffer.wrap(data)
}
