package com.welmerel.bizcal.view.circularprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shows the progress of the work it started. Progress 0 is the idle button with its
 * text. From 1 to 99 the text gives way to a ring that fills clockwise from the top, and the
 * button takes no clicks. At 100 (or more) the full ring with a check mark shows that the work is
 * complete, and the button can be pressed again.
 */
public class CircularProgressButton extends Button {

    private static final int IDLE = 0;
    private static final int COMPLETE = 100;

    private int mProgress = IDLE;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final Path mCheckPath = new Path();
    private final float mStrokeWidth;

    public CircularProgressButton(Context context) {
        this(context, null);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStrokeWidth = 3 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // While the work runs a second press would start it again.
        setEnabled(!isInProgress());
        invalidate();
    }

    private boolean isInProgress() {
        return mProgress > IDLE && mProgress < COMPLETE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mProgress <= IDLE) {
            super.onDraw(canvas);
            return;
        }

        int color = getCurrentTextColor();
        mProgressPaint.setColor(color);
        mTrackPaint.setColor(Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color)));

        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.max(0, Math.min(contentWidth, contentHeight) / 2 - mStrokeWidth);
        float cx = getPaddingLeft() + contentWidth / 2;
        float cy = getPaddingTop() + contentHeight / 2;
        mArcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawArc(mArcBounds, 0, 360, false, mTrackPaint);
        float sweep = 360f * Math.min(mProgress, COMPLETE) / COMPLETE;
        canvas.drawArc(mArcBounds, -90, sweep, false, mProgressPaint);

        if (mProgress >= COMPLETE) {
            mCheckPath.reset();
            mCheckPath.moveTo(cx - radius * 0.45f, cy);
            mCheckPath.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            mCheckPath.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
            canvas.drawPath(mCheckPath, mProgressPaint);
        }
    }
}
