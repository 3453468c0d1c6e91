// Stand-in for the library "Android-Bootstrap" (com.beardedhen.androidbootstrap), which no registry
// serves here. Only what the app uses: a plain Button.
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BootstrapButton extends Button {

	public BootstrapButton(Context context) {
		super(context);
	}

	public BootstrapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
