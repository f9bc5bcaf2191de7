/*
 * Decodes barcodes from camera frames and from still images; both paths end in the shared decode,
 * which runs ZXing on a luminance source.
 */
package com.ralmelin.qrtools.engine

import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Decodes each camera frame's luminance (its Y plane) with ZXing, QR codes and the other formats,
 * and hands a code's text on once rather than with every frame that shows it.
 */
class BarcodeAnalyzer(private val onDetected: (String) -> Unit) : ImageAnalysis.Analyzer {

    /**
     * Only the latest decoded text is kept, so the same code seen again after a different one
     * fires again.
     */
    private var lastText: String? = null

    override fun analyze(image: ImageProxy) {
        // use closes the frame when done, which CameraX needs before it delivers the next one.
        image.use {
            val plane = it.planes[0]
            val bytes = ByteArray(plane.buffer.remaining()).also { data -> plane.buffer.get(data) }
            // rowStride is passed as the data width because rows may carry padding; the crop then
            // keeps just the frame's visible width and height.
            val text = decode(PlanarYUVLuminanceSource(bytes, plane.rowStride, it.height, 0, 0, it.width, it.height, false))
            if (text != null && text != lastText) {
                lastText = text
                onDetected(text)
            }
        }
    }

    companion object {
        fun decode(source: LuminanceSource): String? = try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        }

        fun decode(bitmap: Bitmap): String? {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
        }
    }
}
