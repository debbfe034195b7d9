/*
 * A ProgressDialog that only passes its context on and adds nothing; the relay timer shows one.
 */
package com.draletro.prog;

import android.app.ProgressDialog;
import android.content.Context;

/** The progress dialog that counts down a relay's timer. */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}
}
