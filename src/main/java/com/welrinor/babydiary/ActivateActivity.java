package com.welrinor.babydiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ActivateActivity extends Activity {
	
	static boolean isSuccess=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate);
	}
	
	public void onActivate(View v){
		startActivity(new Intent(this,OrdersActivity.class));	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is static, so it outlives this instance; once it is true, returning here closes
		// the screen.
		if(isSuccess){
			finish();
		}
	}
	
	
}
