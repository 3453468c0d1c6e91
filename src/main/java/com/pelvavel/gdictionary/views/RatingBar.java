package com.pelvavel.gdictionary.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A star rating bar; setStar sets the number of stars shown, getRating reads it back.
 */
public class RatingBar extends android.widget.RatingBar {

	public RatingBar(Context context) {
		super(context);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStar(int star) {
		setRating(star);
	}
}
