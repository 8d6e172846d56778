/*
 * Reads camera frames with one zxing-cpp reader limited to QR codes, with rotation, downscaling
 * and extra effort enabled.
 */
package ai.elbedor.app.ui.login

import androidx.camera.core.ImageProxy

import zxingcpp.BarcodeReader

class ZxingQrDetector : QrDetector {
    // One reader, reused for every frame.
    private val reader =
        BarcodeReader(
            BarcodeReader.Options(
                formats = setOf(BarcodeReader.Format.QR_CODE),
                tryHarder = true,
                tryRotate = true,
                tryDownscale = true,
            ),
        )

    /**
     * Of all codes read, the first with non-null text wins; otherwise null.
     */
    override fun detect(frame: ImageProxy): String? = reader.read(frame).firstNotNullOfOrNull(BarcodeReader.Result::text)
}
