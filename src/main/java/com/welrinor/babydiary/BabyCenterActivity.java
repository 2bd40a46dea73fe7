/*
 * Diary home screen. It inflates its layout, creates the progress dialog, and opens AddActivity
 * from the add button. handler turns message codes 1, 2 and 4 into toasts and then always closes
 * the dialog, but nothing in this class posts to it.
 */
package com.welrinor.babydiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.welrinor.util.MyProDialog;
import com.welrinor.xlistview.News;
import com.welrinor.xlistview.NewsAdapter;
import com.welrinor.xlistview.XListView;

import java.util.List;

/**
 * 宝贝印迹
 */

public class BabyCenterActivity extends Activity
{
	ImageView bottom1;
	ImageView bottom2;
	ImageView bottom3;
	ImageView bottom4;
	private XListView sListView;
	private NewsAdapter sNewsAdapter;
	private List<News> sNewsList;
	MyProDialog proDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.babycenter);
		proDialog=new MyProDialog(this);
	}

	/**
	 * Codes with no case show no toast, but the dialog is still dismissed for them.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(BabyCenterActivity.this, "操作成功", Toast.LENGTH_LONG)
						.show();
				break;
			case 2:
				Toast.makeText(BabyCenterActivity.this, "操作失败", Toast.LENGTH_LONG)
						.show();
				break;
			
		
			case 4:
				Toast.makeText(BabyCenterActivity.this, "获取数据失败", Toast.LENGTH_LONG)
						.show();
				break;
		
			}
			proDialog.dismissDialog();
		};
	};
	int clickindex = 0;

	/**
	 * Opened with no extras, so AddActivity starts in new-entry mode.
	 */
	public void onAdd(View v) {
		startActivity(new Intent(this, AddActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(clickindex!=1){
		}
	}
}
