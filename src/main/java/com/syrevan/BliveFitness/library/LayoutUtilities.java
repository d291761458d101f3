/*
 * UI helpers: progress dialogs shown or dismissed only when activity and dialog allow it,
 * dp-to-pixel conversion, and a sized drawable on a button's right side.
 */
package com.syrevan.BliveFitness.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

public class LayoutUtilities {

	public static ProgressDialog createAndShowDialog(Activity activity, String title, String message) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		// Not cancelable, so it stays until dismissDialog is called.
		progressDialog.setCancelable(false);
		showDialog(activity, progressDialog);
		return progressDialog;
	}

	public static void showDialog(Activity activity, ProgressDialog progressDialog) {
		// Nothing is shown for a finishing activity or a dialog already showing.
		if (activity != null && !activity.isFinishing() && progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public static void dismissDialog(Activity activity, ProgressDialog progressDialog) {
		if (activity != null && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public static int dp2px(Context context, int dp) {
		// At density 2.625, 16 dp gives 42 px; the result is rounded to the nearest pixel.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static void setRightDrawable(Context context, Button button, int drawableRes, int sizePx) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
		// setCompoundDrawables uses the drawable's own bounds, so without setBounds the icon would
		// not take the requested size.
		drawable.setBounds(0, 0, sizePx, sizePx);
		button.setCompoundDrawables(null, null, drawable, null);
	}
}
