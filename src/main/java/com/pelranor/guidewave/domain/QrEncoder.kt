/*
 * Turns a string into a square QR image. encodeMatrix checks the input and has QRCodeWriter
 * produce the module grid scaled to the requested size, and encode paints that grid into an
 * ARGB_8888 Bitmap with one pixel per matrix cell.
 */
package com.pelranor.guidewave.domain

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Генерация QR-кода на zxing-core.
 */
object QrEncoder {

    /**
     * Bitmap квадратного QR размером [sizePx] для строки [content]:
     * коррекция ошибок H, кодировка UTF-8, поле 1, чёрный на белом.
     */
    fun encode(content: String, sizePx: Int): Bitmap {
        val matrix: BitMatrix = encodeMatrix(content, sizePx)

        // Width and height come from the matrix rather than sizePx, because QRCodeWriter returns a
        // larger grid when sizePx is smaller than the code needs.
        val w = matrix.width
        val h = matrix.height
        // Filled row by row at index y*w+x, which matches the stride w passed to setPixels.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val rowOffset = y * w
            for (x in 0 until w) {
                pixels[rowOffset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        return bmp
    }

    /**
     * BitMatrix QR-кода без отрисовки в Bitmap.
     */
    fun encodeMatrix(content: String, sizePx: Int): BitMatrix {
        // Blank content or a size of zero or less throws IllegalArgumentException before zxing is
        // called.
        require(content.isNotBlank()) { "QR content must not be blank" }
        require(sizePx > 0) { "QR size must be positive" }

        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1,
        )
        return QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    }
}
