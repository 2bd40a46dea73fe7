/*
 * Shows one stored entry passed in by intent. The "datamap" extra supplies the Title, CreateTime
 * and Contents strings, and the "typeimg" extra is a drawable id used as the item icon. When that
 * id is collect_iv, the header text switches to the favourites title.
 */
package com.welrinor.babydiary;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrinor.util.ChangeSizeUtil;

import java.util.HashMap;

public class LookEcpActivity extends Activity{

	HashMap<String, String> datamap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookecp);
		datamap = (HashMap<String, String>) getIntent().getExtras().get("datamap");
		// typeimg must be present as an Integer extra, because unboxing a missing value throws.
		int typeimg =(Integer) getIntent().getExtras().get("typeimg");
		TextView topTv = (TextView) findViewById(R.id.babydtv);
		if (typeimg==R.drawable.collect_iv) {
			topTv.setText("我的收藏");
		}
		TextView title = (TextView) findViewById(R.id.title);
		TextView time = (TextView) findViewById(R.id.time);
		TextView content = (TextView) findViewById(R.id.content);
		ImageView iv = (ImageView) findViewById(R.id.item_iv);
		ImageView view = (ImageView) findViewById(R.id.newiv);
		title.setText(datamap.get("T"));
		title.setText(datamap.get("Title"));
		time.setText(datamap.get("CreateTime"));
		iv.setImageResource(typeimg);
		content.setText(datamap.get("Contents"));
		// Lets long contents scroll inside the TextView itself.
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Rescales the layout and the title text for the current screen.
		ChangeSizeUtil.changeView(this, (ViewGroup) findViewById(R.id.lookLay));
		ChangeSizeUtil.changeTitleSize(this, title);
	}

}
