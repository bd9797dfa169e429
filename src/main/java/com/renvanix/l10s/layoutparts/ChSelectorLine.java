/*
 * A list row for the channel menu holding an icon and a label found by id; each setter does
 * nothing when its child view was not found.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanix.l10s.R;

public class ChSelectorLine extends FrameLayout {
	private TextView label = null;
	private ImageView icon = null;

	public ChSelectorLine(Context con, AttributeSet attrs) {
		super(con, attrs);

		init();
	}

	/**
	 * Safe to call again once children exist; it simply rebinds both fields.
	 */
	public void init() {
		// FIXME: findViewByIdは重い！
		label = findViewById(R.id.label);
		icon = findViewById(R.id.icon);
	}

	public void setIcon(int resId) {
		if(icon != null) {
			icon.setImageResource(resId);
		}
	}

	public void setLabel(String name) {
		if(label != null) {
			label.setText(name);
		}
	}

	/**
	 * size is in dip, set before the text.
	 */
	public void setLabel(String name, float size) {
		if(label != null) {
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			label.setText(name);
		}
	}
}
