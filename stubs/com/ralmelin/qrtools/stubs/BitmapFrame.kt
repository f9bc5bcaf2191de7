// Stand-in camera frame. The camera is a device and there is none here, so this ImageProxy carries a
// bitmap's luminance as its Y plane, the plane that BarcodeAnalyzer reads from CameraX's frames.
package com.ralmelin.qrtools.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

class BitmapFrame(bitmap: Bitmap) : ImageProxy {
    private val width = bitmap.width
    private val height = bitmap.height
    private val luminance: ByteBuffer = IntArray(width * height)
        .also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
        .map { ((Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000).toByte() }
        .let { ByteBuffer.wrap(it.toByteArray()) }

    override fun getWidth() = width
    override fun getHeight() = height
    override fun getFormat() = ImageFormat.YUV_420_888
    /**
     * Only the Y plane is given, while a real CameraX YUV_420_888 frame has three planes.
     */
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override fun getRowStride() = width
        override fun getPixelStride() = 1
        override fun getBuffer() = luminance
    })
    override fun close() {}
    override fun getCropRect() = Rect(0, 0, width, height)
    /**
     * This stub throws here, whereas a real ImageProxy stores the rectangle.
     */
    override fun setCropRect(rect: Rect?) = throw UnsupportedOperationException()
    override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
    override fun getImage(): Image? = null
}
