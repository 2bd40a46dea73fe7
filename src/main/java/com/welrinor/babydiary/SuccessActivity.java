/*
 * Shows the success screen and posts an activation record for the logged-in user from a background
 * thread as soon as it is created; confirming closes it and opens SetActivity with isLog true.
 */
package com.welrinor.babydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welrinor.util.PostToJson;

import java.util.HashMap;

public class SuccessActivity extends ActivateActivity {	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.success);
		activate();		
	}
	
	public void activate(){
		// The POST runs on its own thread so onCreate does not wait on the network; any failure is
		// only printed and the screen carries on.
		new Thread(new Runnable(){
			@Override
			public void run() {
				HashMap<String,String> Params=new HashMap<String, String>();
				String AddUrl=getResources().getString(R.string.Activate);
				Params.put("sql","1");
				Params.put("Info","激活成长记费用9.9元");
				Params.put("State","0");
				Params.put("User",LoginActivity.user.getUser());
				Params.put("Flag","1");
				try {
					PostToJson.sendPostRequest(AddUrl, Params, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}					
			}		
		}).start();	
	}	
	
	public void onConfirm(View v){
		isSuccess=true;
		finish();
		startActivity(new Intent(SuccessActivity.this,
				SetActivity.class).putExtra("isLog", true));
	}
}
