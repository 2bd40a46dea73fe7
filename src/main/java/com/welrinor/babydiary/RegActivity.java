/*
 * Registers a new account. onRegister checks the input on the main thread, then a worker thread
 * sends it through Web.insertUser, and the handler reports the outcome, closing the screen on
 * success. The server's reply is read as a number: anything above zero counts as success, while
 * zero, a non-number or a network exception count as failure.
 */
package com.welrinor.babydiary;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welrinor.util.Utils;
import com.welrinor.util.Web;

public class RegActivity extends Activity {
	EditText etUser, etPswd, etConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_baby);
		etUser = (EditText) findViewById(R.id.reg_et_username);
		etPswd = (EditText) findViewById(R.id.reg_et_password);
		etConfirm = (EditText) findViewById(R.id.reg_et_confirm);
	}

	public void onRegister(View v) {
		final String user = etUser.getText().toString().trim();
		final String pswd = etPswd.getText().toString().trim();
		// The checks run in this order, so only the first problem is shown; both fields are
		// trimmed, so a field holding only spaces counts as empty.
		if (user.length() == 0 || pswd.length() == 0) {
			Toast.makeText(this, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!Utils.isMobileNO(user)) {
			Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show();
		} else if (!pswd.equals(etConfirm.getText().toString().trim())) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Stays 0 when the call throws or the reply is not a number, and the handler
					// reports 0 as a failure.
					int id = 0;
					try {
						id = Integer.parseInt(Web.insertUser("5", user, pswd, "0").trim());
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(id > 0 ? 1 : 0);
				}
			}).start();
		}
	}

	/**
	 * Created on the main thread, so its toasts and finish() run there even though the message
	 * comes from the worker.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(RegActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(RegActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
