/*
 * Implements the canvas DOM element. width, height and getContext defer to an attached
 * CanvasComponent. toDataURL reads the full canvas through getImageData, packs the RGBA bytes into
 * ARGB ints, encodes a Bitmap and returns a base64 data URL. defaultStyle turns the width and
 * height attributes into style entries.
 */
package io.dcloud.canvas

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.CanvasRenderingContext2D
import io.dcloud.uniapp.runtime.UniCanvasElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Locale

import kotlin.math.roundToInt

class UniCanvasElementImpl constructor(data: INodeData, pageNode: PageNode) :
    UniElementImpl(data, pageNode), UniCanvasElement {

    /**
     * Reports the host view's pixel width when a CanvasComponent with a view exists, otherwise the
     * rounded layout width; assignments are ignored.
     */
    override var width: Number
        get() = (component as? CanvasComponent)?.let {
            it.mHostView?.width
        } ?: layoutWidth.roundToInt()
        set(value) {}

    override var height: Number
        get() = (component as? CanvasComponent)?.let {
            it.mHostView?.height
        } ?: layoutHeight.roundToInt()
        set(value) {}

    override fun getContext(contentType: String): CanvasRenderingContext2D? {
        return (component as? CanvasComponent)?.getContext(contentType)
    }

    /**
     * Reads the buffer's backing array from index 0. Each four bytes R, G, B, A become one int
     * 0xAARRGGBB, which is the ARGB_8888 layout Bitmap.createBitmap expects: bytes 0x10, 0x20,
     * 0x30, 0xFF give 0xFF102030.
     */
    private fun ByteArray2IntArray(btarr: ByteBuffer): IntArray? {
        // 容量必须是4的整数倍
        if (btarr.capacity() % 4 != 0) return null;
        // 创建一个长度为 byte[] 字节长度/4 的整形数组
        val intarr = IntArray(btarr.capacity() / 4)
        // 取得底层字节数组
        val dataBytes: ByteArray = btarr.array()
        var j = 0
        var i1 = 0
        var i2 = 0
        var i3 = 0
        var i4 = 0
        var k = 0
        while (j < intarr.size) {
            i1 = dataBytes[k++].toInt()
            i2 = dataBytes[k++].toInt()
            i3 = dataBytes[k++].toInt()
            i4 = dataBytes[k++].toInt()

            //byte是有符号的数据类型，范围为 -128至127，故需要将负数转换为 +256范围内的整数
            if (i1 < 0) i1 += 256
            if (i2 < 0) i2 += 256
            if (i3 < 0) i3 += 256
            if (i4 < 0) i4 += 256

            // 将 RGBA 四个字节转成对应的 ARGB 整数
            intarr[j++] = i1 and 0xff shl 16 or (i2 and 0xff shl 8) or (i3 and 0xff shl 0) or (i4 and 0xff shl 24)
        }
        return intarr
    }

    /**
     * Missing arguments default to image/png and quality 0.92; a non-number encoderOptions counts
     * as missing.
     */
    override fun toDataURL(type: String?, encoderOptions: Any?): String {
        var reType = "image/png"
        if (type != null) {
            reType = type
        }
        var reEncoderOptions: Number = 0.92
        if (encoderOptions is Number) {
            reEncoderOptions = encoderOptions
        }
        return toDataURL(reType, reEncoderOptions)
    }

    fun toDataURL(type: String, encoderOptions: Number): String {
        val imageData =
            getContext("2d")?.getImageData(0, 0, width, height) as? ImageDataImpl
        imageData?.let {
            try {
                val intarr = ByteArray2IntArray(it.getByteBuffer() ?: return "data:,")
                if (intarr != null) {
                    val bitmap = Bitmap.createBitmap(intarr, it.width, it.height, Bitmap.Config.ARGB_8888);
                    // Quality maps 0..1 onto 0..100, so 0.8 gives 80. Results above 100 or at most
                    // 0 fall back to 92. PNG output ignores the value.
                    var encoderOpt = (encoderOptions.toFloat() * 100).toInt()
                    if(encoderOpt > 100 || encoderOpt <= 0){
                        encoderOpt = 92
                    }
                    val os = ByteArrayOutputStream();
                    var strStart = ""
                    // Matching ignores case and surrounding spaces; any type other than jpeg or
                    // webp is encoded as PNG.
                    if (type.lowercase(Locale.ROOT).trim() == "image/jpeg") {
                        strStart = "data:image/jpeg;base64,"
                        bitmap.compress(Bitmap.CompressFormat.JPEG, encoderOpt, os);
                    } else if (type.lowercase(Locale.ROOT).trim() == "image/webp") {
                        strStart = "data:image/webp;base64,"
                        // WEBP_LOSSY exists only from API 30; older versions use WEBP.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, encoderOpt, os);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.WEBP, encoderOpt, os);
                        }
                    } else {
                        // var format ifnot in list is default png
                        strStart = "data:image/png;base64,"
                        bitmap.compress(Bitmap.CompressFormat.PNG, encoderOpt, os);
                    }
                    var strBase64 = ""
                    if (os.size() >= 0) {
                        strBase64 = Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
                    }
                    // Frees the temporary bitmap once it has been encoded.
                    bitmap.recycle()
                    return "${strStart}${strBase64}"
                }
            } catch (e: Exception) {

            }
            // Reached when the bytes cannot be converted or encoding threw; a missing byte buffer
            // returns the same empty data URL earlier.
            return "data:,"
        }
        return "data:,"
    }
    /**
     * Only attributes that are present are copied, so an absent width or height leaves that style
     * key out.
     */
    val defaultStyle: Map<String, Any>
        get() {
            // canvas 展示绘制尺寸 依赖 width和height属性
            val defaultStyles = utsMapOf<String, Any>()
            val attrs = attributeMap
            attrs.get("width")?.let {
                defaultStyles.put("width", it)
            }
            attrs.get("height")?.let {
                defaultStyles.put("height", it)
            }
            return defaultStyles
        }
}
