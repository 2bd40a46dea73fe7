/*
 * Customizes the ShareSDK authorization page by hiding the ShareSDK logo once it is created.
 */
package com.welrinor.share;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyAdapter extends AuthorizeAdapter {

	@Override
	public void onCreate() {
		hideShareSDKLogo();
	}

}
