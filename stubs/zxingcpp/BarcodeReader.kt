// Stand-in for zxing-cpp's Android BarcodeReader (zxingcpp.BarcodeReader; the JVM has no build of
// the native library and no registry serves it): takes the luminance (Y) plane of a CameraX frame
// and hands the decoding on to com.google.zxing:core.
package zxingcpp

import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

/**
 * Decodes barcodes from the Y plane of a CameraX frame: read copies plane 0 into a packed
 * width-by-height array, and decode tries that array first, then one clockwise 90-degree rotation
 * when tryRotate is set, then one 2x2-averaged half-size copy when tryDownscale is set and the
 * longer side is at least 800 pixels. Each attempt builds fresh hints from options, so a change to
 * options takes effect on the next read. A zxing format with no matching Format entry gives a
 * Result whose format is null.
 */
class BarcodeReader(var options: Options = Options()) {

    enum class Format(internal val zxing: BarcodeFormat) {
        AZTEC(BarcodeFormat.AZTEC),
        CODABAR(BarcodeFormat.CODABAR),
        CODE_39(BarcodeFormat.CODE_39),
        CODE_93(BarcodeFormat.CODE_93),
        CODE_128(BarcodeFormat.CODE_128),
        DATA_MATRIX(BarcodeFormat.DATA_MATRIX),
        EAN_8(BarcodeFormat.EAN_8),
        EAN_13(BarcodeFormat.EAN_13),
        ITF(BarcodeFormat.ITF),
        MAXICODE(BarcodeFormat.MAXICODE),
        PDF_417(BarcodeFormat.PDF_417),
        QR_CODE(BarcodeFormat.QR_CODE),
        UPC_A(BarcodeFormat.UPC_A),
        UPC_E(BarcodeFormat.UPC_E),
    }

    data class Options(
        val formats: Set<Format> = emptySet(),
        val tryHarder: Boolean = true,
        val tryRotate: Boolean = true,
        val tryDownscale: Boolean = true,
    )

    data class Result(
        val format: Format?,
        val text: String?,
    )

    /** Decodes the barcodes in a YUV frame; an empty list when none is found. */
    fun read(image: ImageProxy): List<Result> {
        val width = image.width
        val height = image.height
        require(width > 0 && height > 0) { "empty image ${width}x$height" }
        val plane = image.planes.firstOrNull() ?: throw IllegalArgumentException("image has no planes")
        val luma = lumaOf(plane.buffer, plane.rowStride, plane.pixelStride, width, height)
        return decode(luma, width, height)
    }

    private fun decode(luma: ByteArray, width: Int, height: Int): List<Result> {
        decodeOnce(luma, width, height).let { if (it.isNotEmpty()) return it }
        if (options.tryRotate) {
            decodeOnce(rotate90(luma, width, height), height, width).let { if (it.isNotEmpty()) return it }
        }
        if (options.tryDownscale && maxOf(width, height) >= DOWNSCALE_THRESHOLD) {
            val w = width / 2
            val h = height / 2
            decodeOnce(halve(luma, width, height), w, h).let { if (it.isNotEmpty()) return it }
        }
        return emptyList()
    }

    private fun decodeOnce(luma: ByteArray, width: Int, height: Int): List<Result> {
        val source = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val hints = HashMap<DecodeHintType, Any>()
        if (options.tryHarder) hints[DecodeHintType.TRY_HARDER] = true
        if (options.formats.isNotEmpty()) hints[DecodeHintType.POSSIBLE_FORMATS] = options.formats.map { it.zxing }
        val reader = MultiFormatReader()
        reader.setHints(hints)
        return try {
            GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints).map { found ->
                Result(Format.values().firstOrNull { it.zxing == found.barcodeFormat }, found.text)
            }
        } catch (e: ReaderException) {
            emptyList()
        }
    }

    private companion object {
        const val DOWNSCALE_THRESHOLD = 800

        /** Copies the Y plane into a tightly packed width x height array. */
        fun lumaOf(buffer: java.nio.ByteBuffer, rowStride: Int, pixelStride: Int, width: Int, height: Int): ByteArray {
            require(pixelStride >= 1 && rowStride >= (width - 1) * pixelStride + 1) {
                "bad strides row=$rowStride pixel=$pixelStride for width $width"
            }
            val src = buffer.duplicate()
            val base = src.position()
            val needed = (height - 1).toLong() * rowStride + (width - 1).toLong() * pixelStride + 1
            require(src.limit() - base >= needed) { "Y plane too small: ${src.limit() - base} < $needed" }
            val out = ByteArray(width * height)
            for (row in 0 until height) {
                val rowStart = base + row * rowStride
                if (pixelStride == 1) {
                    src.position(rowStart)
                    src.get(out, row * width, width)
                } else {
                    for (col in 0 until width) out[row * width + col] = src.get(rowStart + col * pixelStride)
                }
            }
            return out
        }

        /** Rotates clockwise by 90 degrees; the result is height x width. */
        fun rotate90(luma: ByteArray, width: Int, height: Int): ByteArray {
            val out = ByteArray(luma.size)
            for (y in 0 until height) {
                for (x in 0 until width) out[x * height + (height - 1 - y)] = luma[y * width + x]
            }
            return out
        }

        /** Averages 2x2 blocks. */
        fun halve(luma: ByteArray, width: Int, height: Int): ByteArray {
            val w = width / 2
            val h = height / 2
            val out = ByteArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val i = 2 * y * width + 2 * x
                    val sum = (luma[i].toInt() and 0xFF) + (luma[i + 1].toInt() and 0xFF) +
                        (luma[i + width].toInt() and 0xFF) + (luma[i + width + 1].toInt() and 0xFF)
                    out[y * w + x] = (sum / 4).toByte()
                }
            }
            return out
        }
    }
}
