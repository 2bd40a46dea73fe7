/*
 * Collects feedback text, a name and a phone number and submits them on a worker thread through
 * Web.insertFeedback. The worker posts 1 or 2 to handler, which clears the fields and reports
 * success, or reports failure, on the main thread. onReg serves both the submit and the back
 * button.
 */
package com.welrinor.babydiary;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrinor.util.ChangeSizeUtil;
import com.welrinor.util.Web;

/**
 * 意见反馈
 */
public class FeedbackActivity extends Activity {
	EditText etFeedBack, etName, etPhone;
	String strFeedBack, strName, strPhone,user;

	/**
	 * Code 1 clears all three fields; 2 leaves them so the user can resend.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				etFeedBack.setText("");
				etName.setText("");
				etPhone.setText("");
				Toast.makeText(FeedbackActivity.this, "提交成功", 2).show();
				break;
			case 2:
				Toast.makeText(FeedbackActivity.this, "提交失败", 2).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_main);
		etFeedBack = (EditText) findViewById(R.id.feedback);
		etName = (EditText) findViewById(R.id.name);
		etPhone = (EditText) findViewById(R.id.phone);
		// Sizes the root layout in dp: a 1080 px width at density 3.0 gives 360.
		ChangeSizeUtil.changeViewSize((LinearLayout) findViewById(R.id.feed_main), (int) (LoginActivity.wwidth / LoginActivity.density),
				(int) (LoginActivity.hheight / LoginActivity.density));
	}

	public void onReg(View v) {
		// Fields are read here, before the thread starts, and the worker uses these copies.
		strFeedBack = etFeedBack.getText().toString();
		strName = etName.getText().toString();
		strPhone = etPhone.getText().toString();
		try {
			// With no logged-in user the feedback is sent with an empty user.
			user = LoginActivity.user.getUser();
		} catch (Exception e) {
			e.printStackTrace();
			user="";
		}
		switch (v.getId()) {
		case R.id.lo_reg:
			// All three fields are required; text is not trimmed, so spaces count as filled.
			if (strFeedBack.equals("") || strName.equals("") || strPhone.equals("")) {
				Toast.makeText(this, "以上必填内容均不能为空", 2).show();
			} else {
				

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Success needs a reply parsing to a number above 0; a non-numeric
							// reply throws and posts 2.
							String sNumber = Web.insertFeedback("5",strName,user,strPhone,strFeedBack,"","http://203.0.113.10:8001/SchMasterStar/Feedback.aspx");
							if (Integer.parseInt(sNumber) > 0) {
								Message msg = new Message();
								msg.what = 1;
								handler.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = 2;
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}

				}).start();

			}
			break;
		case R.id.lo_reg_back:
			finish();
			break;
		}
	}

}
