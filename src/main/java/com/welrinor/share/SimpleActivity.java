/*
 * Shows the main layout and can open a ShareSDK one-key share dialog with given text, a fixed
 * title link and a notification, adding a comment only for certain platforms.
 */
package com.welrinor.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.welrinor.util.R;

public class SimpleActivity extends Activity{
    private static final int FILE_SELECT_CODE = 0; 

    private TextView path_share;
    private EditText et_share;
    private EditText et_pl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
	
    private void showShare(final Context con,final String img_path,final String text, final String comment) {    
    	// ShareSDK is initialized with the passed context before the OnekeyShare helper is built
    	// and shown.
    	ShareSDK.initSDK(con);
    	final OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();

		oks.setTitleUrl("http://weibo.example/u/1000000000");

        // Runs for the platform the user picks: an exact name of Renren or QZone copies the
        // comment onto the shared helper, while any name containing Wechat, such as WechatMoments,
        // is only logged.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
        	@Override
        	public void onShare(Platform plat, Platform.ShareParams paramsToShare) { 
        		Log.i("TAG", "$$$$$$"+plat.getName());

        		if ("Renren".equals(plat.getName())||"QZone".equals(plat.getName())){
        			Log.i("TAG", "$$$$$$浜轰汉");
        			oks.setComment(comment);
        		}
        		if (plat.getName().contains("Wechat")){
        			Log.i("TAG", "$$$$$$\u5bf0\ue1bb\u4fca");
        		}
        	}
        });
        
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setText(text);
		oks.setDialogMode();
		oks.show(con);
    }
    
	public void onBtn(View view) {
		switch (view.getId()) {
		
		}
	}

}
