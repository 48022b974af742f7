/*
 * Draws the image as a filled circle. onDraw takes the bitmap from the drawable, or from the
 * current state of a state list drawable, and maps the whole bitmap onto the padded content area
 * through a shader matrix. It then fills the largest centered circle with that shader. The matrix,
 * rectangles and paint are fields reused on each draw; only the shader is created anew.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CircularImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();

    private final RectF source = new RectF();
    private final RectF destination = new RectF();

    private final Paint bitmapPaint;

    public CircularImageView(Context context) {
        this(context, null, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        BitmapDrawable bitmapDrawable;
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof StateListDrawable) {
            bitmapDrawable = (BitmapDrawable) drawable.getCurrent();
        }else{
            bitmapDrawable = (BitmapDrawable) drawable;
        }

        if (bitmapDrawable == null) {
            return;
        }

        Bitmap bitmap = bitmapDrawable.getBitmap();

        // Check that the bitmap isn't null.
        if (bitmap == null) {
            return;
        }

        source.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

        destination.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        drawBitmapWithCircleOnCanvas(bitmap, canvas, source, destination);
    }

    public void drawBitmapWithCircleOnCanvas(final Bitmap bitmap, final Canvas canvas,
                                                final RectF source, final RectF destination) {

        // CLAMP extends edge pixels past the bitmap's bounds, but the circle stays inside the
        // destination, where the bitmap covers every point.
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        matrix.reset();
        // FILL scales each axis on its own, so a 200x100 bitmap in a 100x100 area is squeezed
        // rather than cropped.
        matrix.setRectToRect(source, destination, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
        bitmapPaint.setShader(shader);

        // The radius comes from the smaller side. A 100x60 destination gives a radius of 30 centered
        // in that area.
        canvas.drawCircle(destination.centerX(), destination.centerY(), Math.min(destination.width(), destination.height()) / 2, bitmapPaint);
    }
}
