/*
 * Shows the help_main layout and nothing more; the screen has no state or logic.
 */
package com.welrinor.babydiary;

import android.app.Activity;
import android.os.Bundle;

/**
 * 常见问题：帮助说明（文字在 help_main 中）
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_main);
	}
}
