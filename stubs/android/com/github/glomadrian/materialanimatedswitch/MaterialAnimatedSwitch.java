/*
 * Stand-in for MaterialAnimatedSwitch, which no registry serves here: a plain two-state switch
 * view with the members the app calls.
 */
package com.github.glomadrian.materialanimatedswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tap toggles the switch. Like the animated original, which reports a toggle when its
 * animation starts and again when it ends, the listener hears each toggle twice.
 */
public class MaterialAnimatedSwitch extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private OnCheckedChangeListener listener;

    public MaterialAnimatedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> toggle());
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    private void toggle() {
        checked = !checked;
        invalidate();
        if (listener != null) {
            listener.onCheckedChanged(checked);
            listener.onCheckedChanged(checked);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        paint.setColor(checked ? Color.parseColor("#BDBDBD") : Color.parseColor("#A5D6A7"));
        canvas.drawRoundRect(0, h / 4, w, h * 3 / 4, h / 4, h / 4, paint);
        paint.setColor(checked ? Color.parseColor("#616161") : Color.WHITE);
        canvas.drawCircle(checked ? w - h / 2 : h / 2, h / 2, h / 2, paint);
    }
}
