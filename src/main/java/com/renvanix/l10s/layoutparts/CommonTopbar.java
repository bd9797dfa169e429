/*
 * A title bar with a left button: initCommonTopbar binds the child views, sets the title and
 * attaches the caller's click listener. While the button is held, its image is tinted gray.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanix.l10s.R;

public class CommonTopbar extends FrameLayout {
	private ImageView button_left = null;
	private TextView title = null;

	public CommonTopbar(Context con, AttributeSet attrs) {
		super(con, attrs);
	}

	/**
	 * find must run first, because setTitle and setListener do nothing while the views are null.
	 */
	public void initCommonTopbar(String titleText, View.OnClickListener l) {
		find();
		setTitle(titleText);
		setListener(l);
	}

	private void find() {
		button_left = findViewById(R.id.button_left);
		title = findViewById(R.id.title);
	}

	public void setTitle(String titleText) {
		if(title != null) {
			title.setText(titleText);
		}
	}

	/**
	 * SRC_IN paints gray only where the image has pixels, keeping its shape; passing null clears
	 * the tint.
	 */
	private void setGrayOut(ImageView v, boolean isGrayOut) {
		if(isGrayOut) {
			v.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		} else {
			v.setColorFilter(null);
		}
	}

	private void setListener(View.OnClickListener l) {
		// Without the button no listeners are attached.
		if(button_left == null) {
			return;
		}
		button_left.setOnClickListener(l);
		button_left.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action) {
					case MotionEvent.ACTION_DOWN:
						setGrayOut(button_left, true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						setGrayOut(button_left, false);
						break;
				}
				// Returning false keeps the click listener receiving the tap after the tint
				// changes.
				return false;
			}
		});
	}
}
