/*
 * Checks toDataURL on a viewless canvas sized only by its layout. It covers the PNG default and
 * its pixels, type names matched regardless of case and surrounding spaces, and JPEG and WEBP
 * quality. It also checks the PNG fallback for other types and the empty data URL when there is
 * nothing to read.
 */
package io.dcloud.canvas

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class UniCanvasElementImplTest {
    /** A 2x1 canvas without a view, sized by layout, holding two known pixels. */
    private val canvas = HostedCanvas(withView = false).apply {
        // The layout size is what toDataURL reads, 2x1 here. The two RGBA pixels are 10 20 30 ff
        // and ff 00 00 ff, with -1 written for 0xff.
        element.layoutWidth = 2f
        element.layoutHeight = 1f
        ctx.putImageData(ImageDataImpl(2, 1, byteArrayOf(0x10, 0x20, 0x30, -1, -1, 0, 0, -1)), 0, 0)
    }

    private fun bytes(url: String, head: String): ByteArray {
        // Checks the header up to the comma, then decodes the Base64 after it.
        assertEquals(head, url.substringBefore(',') + ",")
        return Base64.getDecoder().decode(url.substringAfter(','))
    }

    @Test
    fun pngByDefaultCarriesTheRgbaPixelsAsArgb() {
        val png = ImageIO.read(ByteArrayInputStream(bytes(canvas.element.toDataURL(), "data:image/png;base64,")))
        // The RGBA bytes 10 20 30 ff read back as the ARGB int ff102030.
        assertEquals(0xff102030.toInt(), png.getRGB(0, 0))
        assertEquals(0xffff0000.toInt(), png.getRGB(1, 0))
    }

    @Test
    fun jpegAndWebpByTypeWithQualityInZeroToOne() {
        val element = canvas.element
        // " Image/JPEG " still gives a JPEG, whose data starts with the bytes ff d8.
        val jpeg = bytes(element.toDataURL(" Image/JPEG ", null), "data:image/jpeg;base64,")
        assertArrayEquals(byteArrayOf(-1, -40), jpeg.copyOf(2))
        // Qualities 1.5 and 0 give the same bytes as no quality at all, while 0.3 changes them.
        assertArrayEquals(jpeg, bytes(element.toDataURL("image/jpeg", 1.5), "data:image/jpeg;base64,"))
        assertArrayEquals(jpeg, bytes(element.toDataURL("image/jpeg", 0), "data:image/jpeg;base64,"))
        assertNotEquals(jpeg.toList(), bytes(element.toDataURL("image/jpeg", 0.3), "data:image/jpeg;base64,").toList())
        val webp = bytes(element.toDataURL("IMAGE/WEBP", 0.8), "data:image/webp;base64,")
        // Bytes 8 to 11 of the RIFF container spell WEBP.
        assertEquals("WEBP", String(webp.copyOfRange(8, 12)))
        // An unsupported type falls back to the PNG header.
        bytes(element.toDataURL("image/gif", null), "data:image/png;base64,")
    }

    @Test
    fun nothingToReadGivesAnEmptyDataUrl() {
        // A canvas with a view but no layout has nothing to read, so the result is the bare
        // "data:,".
        val unlaidOut = HostedCanvas()
        unlaidOut.ctx
        assertEquals("data:,", unlaidOut.element.toDataURL("image/png", null))
    }
}
