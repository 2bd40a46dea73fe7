/*
 * Shows the logged-in user's saved articles in a list, where the user can filter them by text,
 * open, share or remove an item. queryData fetches the items on a worker thread, stores them in
 * dataList and posts a code to handler. On the main thread, handler binds LvAdapter or shows a
 * toast, then dismisses the progress dialog. LvAdapter builds each row from the same dataList
 * maps, and each row's remove button deletes the item on another thread and posts code 1, so the
 * list is fetched again. Clicking an item sends a visit request and opens LookEcpActivity with
 * that row's map.
 */
package com.welrinor.babydiary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.welrinor.util.ChangeSizeUtil;
import com.welrinor.util.IP;
import com.welrinor.util.ImageLoader;
import com.welrinor.util.MyProDialog;
import com.welrinor.util.PostToJson;
import com.welrinor.util.Web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectActivity extends Activity {
	ListView lv;
	String type;
	EditText seeket;
	/**
	 * Replaced as a whole by each successful queryData, never edited in place; the item click
	 * listener and the adapter both read from it.
	 */
	List<HashMap<String, String>> dataList;
	ImageLoader imageLoader;
	/**
	 * Shown before each query or delete starts; handler dismisses it after every message it
	 * handles.
	 */
	MyProDialog dialog;

	/**
	 * Fire-and-forget request on its own thread that posts sql=5 with the item ID to the
	 * encyclopedia address; the response is ignored and failures are only printed, so opening the
	 * item never waits on it.
	 */
	public void visits(final String ID) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = IP.IPAdd
						+ CollectActivity.this.getResources().getString(
								R.string.encyclopedia);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("sql", "5");
				params.put("ID", ID);
				try {
					PostToJson.sendPostRequest(url, params, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect);
		lv = (ListView) findViewById(R.id.listview);
		((TextView) findViewById(R.id.babydtv)).setText("我的收藏");
		seeket = (EditText) findViewById(R.id.seeket);
		imageLoader = new ImageLoader(this);
		dialog = new MyProDialog(this);
		ChangeSizeUtil.changeView(CollectActivity.this,
				(ViewGroup) findViewById(R.id.ecpLay));
		// An empty search string skips the text filter, so every item the server returns is
		// listed.
		queryData("");// 查询数据
		// 以下执行listview的点按事件
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position indexes dataList directly, which holds because the adapter was built from
				// this same list.
				visits(dataList.get(position).get("ID"));
				// The detail screen gets the whole row map plus the icon from imgDrawable(8), the
				// same icon every row in this list shows.
				CollectActivity.this.startActivity(new Intent(
						CollectActivity.this, LookEcpActivity.class).putExtra(
						"datamap", dataList.get(position)).putExtra("typeimg",
						imgDrawable(8)));
			}
		});

		// 长按事件
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning false leaves the long press unconsumed, so it has no effect of its own
				// here.
				return false;
			}
		});

	}

	/**
	 * Created on the main thread, so every branch below touches views there. Message 0 binds the
	 * current dataList, 1 follows a delete and queries again, 2 reports a failed query or delete,
	 * and 3 covers an empty query by clearing the list. The progress dialog is dismissed after
	 * every message.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				lv.setAdapter(new LvAdapter(CollectActivity.this, dataList));
				break;
			case 1:
				Toast.makeText(CollectActivity.this, "操作成功", Toast.LENGTH_LONG)
						.show();
				queryData("");
				break;
			case 2:
				Toast.makeText(CollectActivity.this, "操作失败", Toast.LENGTH_LONG)
						.show();
				break;
			case 3:
				Toast.makeText(CollectActivity.this, "操作成功", Toast.LENGTH_LONG)
						.show();
				lv.setAdapter(null);
				break;
			}
			dialog.dismissDialog();
		}
	};

	// 以下为item 项查询数据
	public void onSeek(View v) {
		// Trimming means a box holding only spaces becomes "" and lists every item; each search
		// fetches from the server again rather than filtering the current list.
		String seek = seeket.getText().toString().trim();
		queryData(seek);
	}

	// 以下点按分享执行的事件
	private void showShare(Context context, final String titleUrl,
			final String text, final String comment) {
		// The SDK is initialised on each share before OnekeyShare is built.
		ShareSDK.initSDK(context);
		final OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 设置分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				Log.i("TAG", "$$$$$$" + platform.getName());
				// Only for these two platforms is the comment set, at share time, to the article
				// contents passed in.
				if ("Renren".equals(platform.getName())
						|| "QZone".equals(platform.getName())) {
					Log.i("TAG", "$$$$$$人人");
					oks.setComment(comment);
				}
				if (platform.getName().contains("Wechat")) {
					Log.i("TAG", "$$$$$$微信");
				}
			}
		});
		// 设置通知栏图标和标题
		oks.setNotification(R.drawable.ic_launcher,
				getString(R.string.app_name));
		// text是分享文本
		oks.setText(text);
		// imagePath是图片的本地路径
		oks.setImagePath(titleUrl);
		// dialog的方式提示用户
		oks.setDialogMode();
		// 启动分享
		oks.show(context);
	}

	public void onReadmore(View v) {
		Toast.makeText(this, "readmore", Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the progress dialog before the thread starts; every outcome of the thread posts
	 * exactly one handler message, which dismisses the dialog again.
	 */
	public void queryData(final String seek) {
		dialog.showDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = CollectActivity.this.getResources().getString(
						R.string.Collect);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("sql", "2");
				params.put("Flag", "1");
				// Reads the ID of the logged-in user from LoginActivity.user, so that user must be
				// set before this activity queries.
				params.put("UserID", "" + LoginActivity.user.getID());
				try {
					String result = PostToJson.sendPostRequest(url, params,
							"UTF-8");

					JSONArray jarray = new JSONArray(result);
					int len = jarray.length();
					if (len > 0) {
						List<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
						// Each JSON object becomes a map whose CreateTime key holds the server's
						// TimeString value; the adapter and the detail screen read these keys.
						for (int i = 0; i < jarray.length(); i++) {
							try {
								JSONObject jso = jarray.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("ID", jso.getString("ID"));
								map.put("Title", jso.getString("Title"));
								map.put("Contents", jso.getString("Contents"));
								map.put("CreateTime", jso.getString("TimeString"));
								map.put("UserID", jso.getString("UserID"));
								map.put("Flag", jso.getString("Flag"));

								// The filter is case-sensitive substring matching on Contents
								// first, then Title; for example, seek "sleep" keeps an item whose
								// title is "Baby sleep tips" even if its contents lack the word.
								if (seek.equals("")) {
									tempList.add(map);
								} else {
									if (jso.getString("Contents").contains(seek)) {
										tempList.add(map);
									} else if (jso.getString("Title").contains(
											seek)) {
										tempList.add(map);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								Log.i("Moyu", "" + i + "------------");
								// A bad item stops the loop, but the items already collected are
								// still shown; with three items and the second malformed, only the
								// first is listed.
								break;
							}
						}
						// The list is assigned before message 0 is sent, so the handler binds the
						// new list.
						CollectActivity.this.dataList = tempList;
						CollectActivity.this.handler.sendEmptyMessage(0);
					} else {
						// A result with zero items clears the list.
						handler.sendEmptyMessage(3);
					}
				} catch (Exception ex) {
					// Any failure of the request or of parsing the top-level array ends up here,
					// so the old list stays on screen.
					handler.sendEmptyMessage(2);
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 根据常识类型查找常识标题左侧的图片
	 */
	public int imgDrawable(int pos) {
		// Maps a type number to the icon beside a title; pos 8 gives collect_iv, and any value
		// outside 1 to 8 returns 0.
		int id = 0;
		switch (pos) {
		case 1:
			id = R.drawable.earlyedu;
			break;
		case 2:
			id = R.drawable.health;
			break;
		case 3:
			id = R.drawable.food;
			break;
		case 4:
			id = R.drawable.sleep;
			break;
		case 5:
			id = R.drawable.childrearing;
			break;
		case 6:
			id = R.drawable.coup;
			break;
		case 7:
			id = R.drawable.beautymum;
			break;
		case 8:
			id = R.drawable.collect_iv;
			break;
		}
		return id;
	}

	/*
	 * listview适配器
	 */
	class LvAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<HashMap<String, String>> list;

		/**
		 * Keeps the given list itself, so rows always read the maps held in dataList when the
		 * adapter was bound.
		 */
		public LvAdapter(Context cx, List<HashMap<String, String>> data) {
			list = data;
			inflater = LayoutInflater.from(cx);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		public String getText(int i) {
			return list.get(i).get("name");
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is refetched.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row view is inflated only when none is offered for recycling; its child views
			// are cached in the tag so recycled rows skip the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_bk, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.content);
				viewHolder.iv = (ImageView) convertView
						.findViewById(R.id.item_iv);
				viewHolder.newiv = (ImageView) convertView
						.findViewById(R.id.newiv);
				viewHolder.share = (ImageView) convertView
						.findViewById(R.id.share);
				viewHolder.collect = (ImageView) convertView
						.findViewById(R.id.collect);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Everything below runs for new and recycled rows alike, so a recycled row never keeps
			// text, badge visibility or listeners from the position it showed before.
			viewHolder.collect
					.setBackgroundResource(R.drawable.cancelcollect);
			viewHolder.title.setText(list.get(position).get("Title"));
			viewHolder.time.setText(list.get(position).get("CreateTime"));
			viewHolder.iv.setImageResource(imgDrawable(8));// 设置标题左侧图片
			viewHolder.content.setMaxLines(3);
			viewHolder.content.setText(list.get(position).get("Contents"));
			// Only the first two rows show the new badge.
			if (position == 0 || position == 1) {
				viewHolder.newiv.setVisibility(View.VISIBLE);
			} else {
				viewHolder.newiv.setVisibility(View.GONE);
			}
			// Listeners are replaced on every call because each captures position; a recycled row
			// would otherwise share or delete the wrong item.
			viewHolder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The image path is empty, so only the title as text and the contents as the
					// comment are shared.
					showShare(CollectActivity.this, "",
							list.get(position).get("Title"), list.get(position)
									.get("Contents"));
				}
			});
			viewHolder.collect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(CollectActivity.this).setTitle("提示信息")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The listener's parameter is named arg0, so dialog here is
									// the activity's progress dialog, not the alert.
									dialog.showDialog();
									new Thread(new Runnable() {

										@Override
										public void run() {
											try {
												// Runs off the main thread; success posts 1, which
												// toasts and reloads the list, and any exception
												// posts 2, which leaves the list unchanged.
												Web.delete(
														list.get(position).get(
																"ID"),
														CollectActivity.this
																.getResources()
																.getString(
																		R.string.Collect));
												handler.sendEmptyMessage(1);
											} catch (Exception e) {
												e.printStackTrace();
												handler.sendEmptyMessage(2);
											}
										}
									}).start();
								}
							}).setNegativeButton("返回", null)
							.setMessage("确认取消收藏吗?").create().show();
				}
			});
			// Runs on every bind, for new and recycled rows alike.
			ChangeSizeUtil.changeView(CollectActivity.this,
					(ViewGroup) convertView);
			ChangeSizeUtil.changeTitleSize(CollectActivity.this,
					viewHolder.title);
			Log.i("MainActivity", "<<<<<<<" + position);
			return convertView;
		}
	}

	/**
	 * Caches the child views of one row layout; getView stores it as the row's tag.
	 */
	class ViewHolder {
		public TextView title;
		public TextView time;
		public TextView content;
		public ImageView iv, newiv;
		public ImageView share;
		public ImageView collect;
	}
}
