/*
 * Shows one category of articles from a server in a pull-to-refresh list, with keyword search,
 * paging, view counting, sharing and collecting. The category code comes from the "type" extra and
 * also picks the icon shown on every row. queryBK fetches a page on a worker thread and posts a
 * result code to handler, which builds a new adapter on the main thread. pageindex, seek and
 * isLoadMore are shared between the list callbacks and that worker, so onLoadMore sets isLoadMore
 * and advances pageindex before it calls queryBK. Tapping a row records a visit and opens
 * LookEcpActivity with that row's map.
 */
package com.welrinor.babydiary;

import android.app.Activity;
import android.content.Context;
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
import com.welrinor.xlistview.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncyclopediaActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Click positions run one ahead of dataList indexes, so the click listener subtracts 1.
	 */
	XListView lv;
	EditText seeket;
	String type;
	MyProDialog dialog;
	/**
	 * Parsed once from type; imgDrawable maps it to an icon, and a value outside 1 to 7 gives 0.
	 */
	int typenum;
	ImageLoader imageLoader;
	/**
	 * Each map holds ID, Title, Contents, CheckNumber, CreateTime and Types. queryBK swaps in a
	 * new list instead of changing this one.
	 */
	List<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
	/**
	 * Runs on the main thread. Workers post 0 (show list), 3 (nothing found), 4 (collected) or 5 (a
	 * load more found no page); any other code, such as 2 from a failed request, only reaches the
	 * dialog dismissal below.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				lv.setAdapter(new LvAdapter(EncyclopediaActivity.this, dataList));
				// With pageindex 2 this selects row (2 - 1) * 10 = 10, the first row of the page
				// just appended.
				lv.setSelection((pageindex - 1) * 10); // 解决加载后焦点在listview第一个item
				break;
			case 3:
				Toast.makeText(EncyclopediaActivity.this, "没有搜索到相关内容", Toast.LENGTH_LONG).show();
				// Clears the rows of any earlier list or search.
				lv.setAdapter(null);
				break;
			case 4:
				Toast.makeText(EncyclopediaActivity.this, "操作成功", Toast.LENGTH_LONG).show();
				break;
			case 5:
				Toast.makeText(EncyclopediaActivity.this, "暂无更多数据", Toast.LENGTH_SHORT).show();
				break;

			}
			// Runs for every code, including 2 and the collect results, which never showed the
			// dialog.
			dialog.dismissDialog();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encyclopedia);

		lv = (XListView) findViewById(R.id.listview);
		seeket = (EditText) findViewById(R.id.seeket);
		imageLoader = new ImageLoader(this);
		dialog = new MyProDialog(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		type = bundle.getString("type");
		// Needs a "type" extra holding an integer string, or onCreate throws.
		typenum = Integer.parseInt(type);
		ChangeSizeUtil.changeView(this, ((ViewGroup) findViewById(R.id.ecpLay)));
		// Loads page 1 of ten rows with no keyword, so the server gets sql 2.
		queryBK(type, "", "1", "10");
		// Turns on the load-more footer; onRefresh and onLoadMore are then called through the
		// listener set next.
		lv.setPullLoadEnable(true);
		lv.setXListViewListener(this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				visits(dataList.get(position - 1).get("ID"));
				// The row's HashMap goes as a Serializable extra, with the category icon's
				// resource id.
				startActivity(new Intent(EncyclopediaActivity.this, LookEcpActivity.class).putExtra("datamap", dataList.get(position - 1))
						.putExtra("typeimg", imgDrawable(typenum)));
			}
		});

	}

	/** 记录条目的浏览
	 * 
	 * */
	public void visits(final String ID) {

		// Sends sql 5 with the row's ID and ignores the reply; failures are only printed and
		// nothing reaches handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String spath = IP.IPAdd + getResources().getString(R.string.encyclopedia);
				HashMap<String, String> params;
				params = new HashMap<String, String>();
				params.put("sql", "5");
				params.put("ID", ID);
				try {
					PostToJson.sendPostRequest(spath, params, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Keeps the latest keyword so onLoadMore goes on paging the same search; onRefresh clears it.
	 */
	String seek = "";

	/**
	 * Restarts at page 1; trimmed empty text falls back to the plain category listing.
	 */
	public void onSeek(View v) {
		seek = seeket.getText().toString().trim();
		pageindex = 1;
		queryBK(type, seek, "1", "10");
	}

	/**
	 * Builds the share dialog. The title link carries the item ID, the comment goes only to Renren
	 * and QZone, and the adapter always passes "" as img_path.
	 */
	private void showShare(final Context context, String img_path, final String text, final String comment, final String ID) {
		ShareSDK.initSDK(context);
		final OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitleUrl(IP.IPAdd + "tongyong/GrowBykeDetail.aspx?id=" + ID);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				Log.i("TAG", "$$$$$$" + platform.getName());
				if ("Renren".equals(platform.getName()) || "QZone".equals(platform.getName())) {
					Log.i("TAG", "$$$$$$人人");
					oks.setComment(comment);
				}
				// Wechat platforms get no extra settings; only a log line is written.
				if (platform.getName().contains("Wechat")) {
					Log.i("TAG", "$$$$$$微信");

				}
			}
		});
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// text是分享文本，所有平台都需要这个字段 该字段为所有平台都使用
		oks.setText(text);
		// 设置分享图片路径
		oks.setImagePath(img_path);
		oks.setDialogMode();
		// 启动分享GUI
		oks.show(context);
	}

	/**
	 * Only shows a toast.
	 */
	public void onReadmore(View v) {

		Toast.makeText(this, "readmore", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog so it does not outlive the activity.
		dialog.dismissDialog();
		super.onDestroy();

	}

	/**
	 * sql 2 lists the category and sql 6 searches by KeyWords; index is 1-based. The result
	 * replaces dataList, or is appended when isLoadMore is set; the flag is cleared whatever the
	 * outcome, and a failed load more steps pageindex back.
	 */
	public void queryBK(final String type, final String seek, final String index, final String count) {
		// Called on the main thread (onCreate, onSeek and the handler-posted runnables), so the
		// dialog is shown before the worker starts.
		dialog.showDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String spath = IP.IPAdd + getResources().getString(R.string.encyclopedia);
				HashMap<String, String> params;
				params = new HashMap<String, String>();
				if (seek.equals("")) {
					params.put("sql", "2");
				} else {
					params.put("sql", "6");
					params.put("KeyWords", seek);
				}
				params.put("Types", type);
				params.put("pageIndex", index);
				params.put("pageSize", count);

				try {
					String json = PostToJson.sendPostRequest(spath, params, "UTF-8");
					// The reply must be a JSON array; anything else throws and reaches the catch
					// below.
					JSONArray jarray = new JSONArray(json);
					// An empty array posts 3, which clears the adapter; an empty later page posts
					// 5 and keeps the rows shown.
					if (jarray.length() > 0) {
						List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < jarray.length(); i++) {
							JSONObject jso;
							// A row missing any of the six keys ends the loop, keeping the rows
							// parsed before it.
							try {
								jso = jarray.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("ID", jso.getString("ID"));
								map.put("Title", jso.getString("Title"));
								map.put("Contents", jso.getString("Contents"));
								map.put("CheckNumber", jso.getString("CheckNumber"));
								map.put("CreateTime", jso.getString("CreateTimeString"));
								map.put("Types", jso.getString("Types"));
								Log.i("Moyus", "ID=======" + jso.getString("ID"));
								list.add(map);
							} catch (Exception e) {
								e.printStackTrace();
								break;
							}
						}
						// Old rows go first: 10 shown plus 10 fetched gives 20, in server order.
						if (isLoadMore) {
							Log.i("Moyus", "-------111-------" + dataList.size() + "list.size==" + list.size());
							// A new list, so the adapter shown never changes off the main thread.
							list.addAll(0, dataList);
							dataList = list;
							isLoadMore = false;
							Log.i("Moyus", "---------222-----" + dataList.size());
						} else {
							dataList = list;
							Log.i("Moyus", "--------------" + dataList.size());
						}

						handler.sendEmptyMessage(0);

					} else if (isLoadMore) {
						isLoadMore = false;
						handler.sendEmptyMessage(5);
					} else {
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					// A failed page 2 puts pageindex back to 1, so the next load more asks for
					// page 2 again.
					if (isLoadMore) {
						isLoadMore = false;
						pageindex--;
					}
					handler.sendEmptyMessage(2);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Holds the list it was built with; since queryBK replaces dataList, each adapter keeps the
	 * rows it was given.
	 */
	class LvAdapter extends BaseAdapter {
		List<HashMap<String, String>> list;
		LayoutInflater inflater;

		public LvAdapter(Context context, List<HashMap<String, String>> list) {

			this.list = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		public String getText(int i) {
			return list.get(i).get("name");
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New views get a ViewHolder stored as their tag; recycled ones reuse it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_bk, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				viewHolder.content = (TextView) convertView.findViewById(R.id.content);
				viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_iv);
				viewHolder.newiv = (ImageView) convertView.findViewById(R.id.newiv);
				viewHolder.share = (ImageView) convertView.findViewById(R.id.share);
				viewHolder.collect = (ImageView) convertView.findViewById(R.id.collect);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.title.setText(list.get(position).get("Title"));
			viewHolder.time.setText(list.get(position).get("CreateTime"));
			viewHolder.iv.setImageResource(imgDrawable(typenum));
			viewHolder.content.setText(list.get(position).get("Contents"));

			// The first two rows always get the new badge, whatever their dates.
			if (position == 0 || position == 1) {
				viewHolder.newiv.setVisibility(View.VISIBLE);
			} else {
				viewHolder.newiv.setVisibility(View.GONE);
			}

			// Listeners are set again on every bind, so a recycled view acts on its current
			// position.
			viewHolder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showShare(EncyclopediaActivity.this, "", list.get(position).get("Title"), list.get(position).get("Contents"), list.get(position).get("ID"));
				}
			});
			// Sends sql 1 with the row's title and contents for LoginActivity.user. Only a reply
			// parsing to a positive number posts 4; zero posts nothing, and an error posts 2.
			viewHolder.collect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							HashMap<String, String> params;
							params = new HashMap<String, String>();
							params.put("sql", "1");
							params.put("Title", list.get(position).get("Title"));
							params.put("Contents", list.get(position).get("Contents"));
							params.put("Times", "");
							params.put("Flag", "1");
							params.put("UserID", LoginActivity.user.getID() + "");
							try {
								String sNumber = PostToJson.sendPostRequest(getResources().getString(R.string.Collect), params, "UTF-8");
								if (Integer.parseInt(sNumber) > 0) {
									handler.sendEmptyMessage(4);
								}
							} catch (Exception e) {
								handler.sendEmptyMessage(2);
								e.printStackTrace();
							}
						}
					}).start();
				}
			});
			// Scaling runs on every bind, recycled views included.
			ChangeSizeUtil.changeView(EncyclopediaActivity.this, (ViewGroup) convertView);
			ChangeSizeUtil.changeTitleSize(EncyclopediaActivity.this, viewHolder.title);
			Log.i("MainActivity", "<<<<<<<" + position);
			return convertView;
		}
	}

	class ViewHolder {
		public TextView title, time, content;
		public ImageView iv, share, newiv, collect;
	}

	/**
	 * 1-based number of the last page requested; queryBK lowers it again when a load more fails.
	 */
	int pageindex = 1;
	/**
	 * Set by onLoadMore, then read and cleared by the queryBK worker.
	 */
	boolean isLoadMore = false;

	/**
	 * Ends both the refresh and load-more animations and stamps the time unpadded, such as 9:5:3.
	 */
	private void onLoad() {
		lv.stopRefresh();
		lv.stopLoadMore();
		Date d = new Date();
		String time = d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds();
		lv.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// Runs two seconds later on the main thread through handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A refresh drops any search and starts again from page 1.
				pageindex = 1;
				seeket.setText("");
				seek = "";
				queryBK(type, "", "1", "10");
				// Stops the animation at once; the rows arrive later through handler.
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A short last page means no more: at pageindex 2, 15 rows is under 20 and sends
				// nothing, while 20 rows asks for page 3.
				if (dataList.size() < pageindex * 10) {
					isLoadMore = false;
					Toast.makeText(EncyclopediaActivity.this, "暂无更多数据", Toast.LENGTH_SHORT).show();
					onLoad();
				} else {
					isLoadMore = true;
					pageindex++;
					queryBK(type, seek, pageindex + "", "10");
					onLoad();

				}
			}

		}, 2000);
	}

	/**
	 * Maps category codes 1 to 7 to their drawables; any other code returns 0.
	 */
	public int imgDrawable(int type) {
		int id = 0;
		switch (type) {
		case 1:
			id = R.drawable.earlyedu; // 早教启蒙
			break;
		case 2:
			id = R.drawable.health; // 儿童健康
			break;
		case 3:
			id = R.drawable.food; // 儿童美食
			break;
		case 4:
			id = R.drawable.sleep; // 儿童睡眠
			break;
		case 5:
			id = R.drawable.childrearing; // 儿童教养
			break;
		case 6:
			id = R.drawable.coup; // 宝妈秘籍
			break;
		case 7:
			id = R.drawable.beautymum; // 辣妈时尚
			break;
		}
		return id;
	}
}
