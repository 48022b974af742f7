/*
 * Stands in for the QRCodeWriter of the old zxing core, whose encode returned a
 * com.google.zxing.common.ByteMatrix (0 = black). It works over the encoder of the served zxing
 * core 3.3.3 and, compiled into the app's own classes, comes before that core's QRCodeWriter on
 * the class path. It is therefore no com.google.zxing.Writer: the core's MultiFormatWriter must
 * not be used next to it.
 */
package com.google.zxing.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.ByteMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

public final class QRCodeWriter {

    /** Light modules kept free around the code, as the QR code standard asks. */
    private static final int QUIET_ZONE = 4;

    /**
     * Encodes the text with error correction level L and draws it into a width x height matrix,
     * scaled by a whole number of pixels per module and centred. The matrix grows when the code
     * with its quiet zone does not fit.
     */
    public ByteMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null || contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // The encoder's default byte encoding is ISO-8859-1; other text goes as UTF-8 with an ECI.
        if (!Charset.forName("ISO-8859-1").newEncoder().canEncode(contents)) {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        QRCode code = Encoder.encode(contents, ErrorCorrectionLevel.L, hints);
        com.google.zxing.qrcode.encoder.ByteMatrix modules = code.getMatrix();

        int codeWidth = modules.getWidth() + 2 * QUIET_ZONE;
        int codeHeight = modules.getHeight() + 2 * QUIET_ZONE;
        int outWidth = Math.max(width, codeWidth);
        int outHeight = Math.max(height, codeHeight);
        int scale = Math.min(outWidth / codeWidth, outHeight / codeHeight);
        int left = (outWidth - modules.getWidth() * scale) / 2;
        int top = (outHeight - modules.getHeight() * scale) / 2;

        ByteMatrix result = new ByteMatrix(outWidth, outHeight);
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int moduleX = x < left ? -1 : (x - left) / scale;
                int moduleY = y < top ? -1 : (y - top) / scale;
                boolean dark = moduleX >= 0 && moduleY >= 0
                        && moduleX < modules.getWidth() && moduleY < modules.getHeight()
                        && modules.get(moduleX, moduleY) == 1;
                result.set(x, y, dark ? 0 : 255);
            }
        }
        return result;
    }
}
