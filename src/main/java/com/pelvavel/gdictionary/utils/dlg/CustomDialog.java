/*
 * Builds a dialog from settings gathered on a fluent Builder. The setters only store values, so
 * their order does not matter; nothing is read until create(). create() inflates dlg_custom and
 * fills in the title. It shows either the message or a caller-supplied view, and it shows each
 * button only when that button was given text, wiring it to its listener.
 */
package com.pelvavel.gdictionary.utils.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvavel.gdictionary.rc.R;

/**
 * A dialog with a title, a message or a content view, and up to two buttons (layout dlg_custom).
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Each create() call builds a new dialog from the fields as they stand at that moment.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		/**
		 * May stay null while the button text is set; the button is then shown, but a click does
		 * nothing.
		 */
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Replaces the message with this view.
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Each button calls its listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE; a
		 * button with no text is hidden.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// Has to come before setContentView, because window features must be requested before
			// content is set; the layout's dlg_title takes the place of the platform title bar.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Inflated without a parent, so the layout_width and layout_height attributes of the
			// root view are not applied.
			View layout = LayoutInflater.from(context).inflate(R.layout.dlg_custom, null);

			((TextView) layout.findViewById(R.id.dlg_title)).setText(title);

			TextView tvMessage = layout.findViewById(R.id.dlg_message);
			// A content view takes precedence: when both are set, the message view is hidden and
			// the message text is never used.
			if (contentView != null) {
				tvMessage.setVisibility(View.GONE);
				LinearLayout content = layout.findViewById(R.id.dlg_content);
				// Added inside dlg_content at full width, wrapping its own height.
				content.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				tvMessage.setText(message);
			}

			Button btnPositive = layout.findViewById(R.id.dlg_positive);
			// Only a null text hides the button; an empty string still shows an empty button.
			if (positiveButtonText != null) {
				btnPositive.setText(positiveButtonText);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (positiveButtonClickListener != null) {
							// The click does not dismiss the dialog; a listener that wants the
							// dialog closed has to dismiss it itself.
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
			} else {
				btnPositive.setVisibility(View.GONE);
			}

			Button btnNegative = layout.findViewById(R.id.dlg_negative);
			if (negativeButtonText != null) {
				btnNegative.setText(negativeButtonText);
				btnNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});
			} else {
				btnNegative.setVisibility(View.GONE);
			}

			// Set only after every child view has been filled and wired.
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
