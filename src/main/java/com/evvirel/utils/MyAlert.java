package com.evvirel.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.solteto.NstyleMan.R;

/**
 * An alert with a message and one button that closes it, shown as soon as it is made.
 */
public class MyAlert {

	public MyAlert(Context context, String message) {
		this(context, message, R.string.btn_ok);
	}

	public MyAlert(Context context, String message, int buttonTextRes) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(buttonTextRes, null)
				.show();
	}

	public static void showAlert(Context context, String message) {
		new MyAlert(context, message);
	}
}
