/*
 * Crops a bitmap to its centred square and paints that square into a circle through a shader. It
 * then strokes a white ring over the circle's edge. The source and the intermediate square are
 * recycled, since Picasso needs a transformation to release a source it replaces.
 */
package ru.drasazo.ordermachine.util.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the image to a centred circle with a white border.
 */
public class BorderedCircleTransformation implements Transformation {
    private static final int BORDER_COLOR = Color.WHITE;

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 300×200 source the square is 200 wide, at x = 50 and y = 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        if (squared != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float radius = size / 2f;
        // The border is a twentieth of the side and at least one pixel, so 10 px for a 200 px
        // square.
        float border = Math.max(1f, size / 20f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, radius - border, paint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStrokeWidth(border);
        // The stroke is centred on its radius, so the ring runs from radius - border to radius and
        // meets the edge of the image circle.
        canvas.drawCircle(radius, radius, radius - border / 2, borderPaint);

        squared.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "bordered_circle";
    }
}
