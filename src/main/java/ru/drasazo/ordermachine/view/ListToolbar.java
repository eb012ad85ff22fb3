/*
 * A Toolbar that inflates its own layout into itself and exposes an icon. setWorking shows a
 * static image while working and starts an animated sleep drawable otherwise.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import ru.drasazo.ordermachine.R;

public class ListToolbar extends Toolbar {
	public ImageView ivIcon;

	/**
	 * Both constructors run init, so ivIcon is assigned before setWorking can use it.
	 */
	public ListToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ListToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		// With attachToRoot true, the layout's views become this toolbar's children and the
		// returned view is the toolbar itself.
		View child = LayoutInflater.from(context).inflate(R.layout.list_toolbar, this, true);
		ivIcon = child.findViewById(R.id.list_toolbar_icon);
	}

	public void setWorking(boolean working) {
		if (working) {
			ivIcon.setImageResource(R.drawable.ic_launcher);
		} else {
			ivIcon.setImageResource(R.drawable.anim_icon_sleep);
			// The cast needs the sleep drawable to be an AnimationDrawable. It does not run until
			// start is called.
			AnimationDrawable anim = (AnimationDrawable) ivIcon.getDrawable();
			anim.start();
		}
	}
}
