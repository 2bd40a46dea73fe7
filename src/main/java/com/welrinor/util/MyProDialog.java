/*
 * Wraps a separate inner ProgressDialog that showDialog replaces and dismissDialog closes, rather
 * than showing this dialog itself.
 */
package com.welrinor.util;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProDialog extends ProgressDialog {
	ProgressDialog proDialog = null;
	Context context;

	public MyProDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void dismissDialog() {
		if (proDialog != null && proDialog.isShowing()) {
			proDialog.dismiss();
		}
	}

	public void showDialog() {
		// Any earlier inner dialog is cancelled first, so repeated calls leave only one on screen.
		if (proDialog != null) {
			proDialog.cancel();
			proDialog = null;
		}
		proDialog = new ProgressDialog(context);
		proDialog.setMessage("数据处理中。。。");
		proDialog.show();
		proDialog.setCancelable(true);
	}
}
