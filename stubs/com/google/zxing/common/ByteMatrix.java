/*
 * Stands in for com.google.zxing.common.ByteMatrix of the old zxing core, which the served
 * zxing core 3.3.3 no longer has. It is the result of the stub QRCodeWriter.encode: one byte per
 * pixel, 0 for black and 255 (read back as the byte -1) for white.
 */
package com.google.zxing.common;

public final class ByteMatrix {

    private final int mWidth;
    private final byte[] mBytes;

    public ByteMatrix(int width, int height) {
        mWidth = width;
        mBytes = new byte[width * height];
    }

    public byte get(int x, int y) {
        return mBytes[y * mWidth + x];
    }

    public void set(int x, int y, int value) {
        mBytes[y * mWidth + x] = (byte) value;
    }
}
