/*
 * Gives every RecyclerView item the same inset on all four sides. The inset is whatever setSpace
 * last set, and zero until then.
 */
package ru.drasazo.ordermachine.view.Decorators;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecorator extends RecyclerView.ItemDecoration {
    private int space = 0;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Neighbouring items each add their own inset, so the gap between two items is twice
        // space.
        outRect.set(space, space, space, space);
    }

    public void setSpace(int space) {
        this.space = space;
    }
}
