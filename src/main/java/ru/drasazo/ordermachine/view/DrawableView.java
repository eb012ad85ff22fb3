/*
 * Records touch input into one Path that onDraw strokes in black, so every stroke since creation
 * stays on screen. getBitmapByteArray replays the same path onto a white bitmap the size of the
 * view to export it as a PNG.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * The signature canvas: draws the path of the finger and gives the drawing as a PNG.
 */
public class DrawableView extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only a move or a lift sets this to false. A bare tap still counts as drawn, because
     * ACTION_UP adds a line to the lift point.
     */
    private boolean mEmpty = true;

    public DrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(event.getX(), event.getY());
                mEmpty = false;
                break;
            default:
                // Other actions, such as a cancel, leave the path alone, skip the redraw and are
                // not consumed.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * True until a stroke has been drawn.
     */
    public boolean isEmpty() {
        return mEmpty;
    }

    /**
     * The drawing on a white ground, PNG-encoded.
     */
    public byte[] getBitmapByteArray() {
        // Sizes are clamped to 1 because createBitmap rejects zero, which a view that has not been
        // laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
