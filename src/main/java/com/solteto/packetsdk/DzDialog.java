/*
 * Builds a title-less dialog from a caller's layout. Builder collects a title, a message and two
 * button texts with their listeners. create inflates the layout, finds the views named title,
 * message, positiveButton and negativeButton in the given Application's package, and wires each
 * button to its listener. The layout must contain all four views, and both buttons need a
 * listener, because bind attaches a click handler to each one.
 */
package com.solteto.packetsdk;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/*
 * 名称，自定义提示对话框（标题、内容、确定、取消）
 */
public class DzDialog extends Dialog {

	public DzDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			// Resolves the string resource right away, using the builder's context.
			this.title = context.getString(title);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public DzDialog create(Application app, int layoutRes) {
			final DzDialog dialog = new DzDialog(context);
			// Requested before setContentView, since a window feature must come before content.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Inflated with no parent, so the root's layout_ attributes are ignored.
			View layout = LayoutInflater.from(context).inflate(layoutRes, null);
			((TextView) layout.findViewById(MResource.getIdByName(app, "id",
					"title"))).setText(title);
			((TextView) layout.findViewById(MResource.getIdByName(app, "id",
					"message"))).setText(message);
			// The listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE as which, so one listener
			// can serve both buttons.
			bind(dialog, (Button) layout.findViewById(MResource.getIdByName(
					app, "id", "positiveButton")), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, (Button) layout.findViewById(MResource.getIdByName(
					app, "id", "negativeButton")), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void bind(final DzDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A click does not dismiss the dialog by itself; the listener has to call dismiss.
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
