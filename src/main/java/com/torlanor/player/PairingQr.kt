/*
 * Draws a URL as a black-on-white QR bitmap with a four-module margin and medium error correction,
 * encoded as UTF-8.
 */
package com.torlanor.player

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

// QR code d'appairage : noir sur blanc, avec sa marge de silence.
object PairingQr {
    fun bitmap(url: String): Bitmap {
        val hints = mapOf(
            EncodeHintType.MARGIN to 4,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // The writer scales the code to fill at least 512 by 512, so the bitmap takes the matrix's
        // own size.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512, hints)
        val width = matrix.width
        val height = matrix.height
        // Pixels are filled row by row: with a width of 512, index 1030 is column 6 (1030 % 512)
        // of row 2 (1030 / 512).
        val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
