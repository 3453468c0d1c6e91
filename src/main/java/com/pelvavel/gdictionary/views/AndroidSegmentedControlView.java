package com.pelvavel.gdictionary.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvavel.gdictionary.rc.R;

/**
 * A row of segments, one selected at a time. The layout declares the segments with
 * ascv_identifiers and ascv_items (two string arrays of the same length, identifier and value of
 * each segment).
 */
public class AndroidSegmentedControlView extends RadioGroup {

	public interface OnSelectionChangedListener {
		void newSelection(String identifier, String value);
	}

	private CharSequence[] identifiers;

	private CharSequence[] values;

	private OnSelectionChangedListener listener;

	public AndroidSegmentedControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AndroidSegmentedControlView);
		identifiers = a.getTextArray(R.styleable.AndroidSegmentedControlView_ascv_identifiers);
		values = a.getTextArray(R.styleable.AndroidSegmentedControlView_ascv_items);
		a.recycle();

		int mainColor = ContextCompat.getColor(context, R.color.mainColor);
		for (int i = 0; i < values.length; i++) {
			RadioButton rb = new RadioButton(context);
			rb.setId(generateViewId());
			rb.setButtonDrawable(null);
			rb.setGravity(Gravity.CENTER);
			rb.setText(values[i]);
			// Selected: white text on the main colour; otherwise the reverse.
			rb.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
					new int[] { Color.WHITE, mainColor }));
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(mainColor));
			bg.addState(new int[] {}, new ColorDrawable(Color.WHITE));
			rb.setBackground(bg);
			addView(rb, new RadioGroup.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}

		super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				notifySelection(indexOfChild(findViewById(checkedId)));
			}
		});
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Selects the segment at index and notifies the listener, also when it was already selected.
	 */
	public void setDefaultSelection(int index) {
		RadioButton rb = (RadioButton) getChildAt(index);
		if (rb.isChecked()) {
			notifySelection(index);
		} else {
			rb.setChecked(true);
		}
	}

	private void notifySelection(int index) {
		if (listener != null && index >= 0) {
			listener.newSelection(identifiers[index].toString(), values[index].toString());
		}
	}
}
