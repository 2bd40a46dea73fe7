/*
 * Runs the app's main screen, which has four tabbed sections: a diary timeline loaded into an
 * XListView, a remote photo or video album browsed first as folders and then as files, a launcher
 * for encyclopedia topics, and a baby profile centre. Network calls run on background threads or
 * through UploadManager. Their results come back as Message codes: `handler` takes timeline,
 * profile, notice, thumbnail and PDF export results, and `handlerAdd` takes album listing, upload,
 * rename and delete results. Album navigation lives in shared fields: mediaType, filetype (folder
 * level or file level), foldername, and the isAdd/isNew/isSet flags that decide what upbtn1 does.
 * clickindex records which child activity was opened, so onResume knows what to reload.
 */
package com.welrinor.babydiary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.get.device.UpdateApk;
import com.oblevik.schedule.ScheduleTipActivity;
import com.welrinor.util.ChangeSizeUtil;
import com.welrinor.util.IP;
import com.welrinor.util.ImageLoader;
import com.welrinor.util.ImageUtil;
import com.welrinor.util.MyProDialog;
import com.welrinor.util.NetWorkUtil;
import com.welrinor.util.PostToJson;
import com.welrinor.util.UploadManager;
import com.welrinor.util.Web;
import com.welrinor.xlistview.CreatPDF;
import com.welrinor.xlistview.News;
import com.welrinor.xlistview.NewsAdapter;
import com.welrinor.xlistview.XListView;
import com.why.photoaibum.PhotoAlbumActivity;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements XListView.IXListViewListener {
	ImageLoader imageLoader;
	/**
	 * Local folder for camera captures and exported PDFs. The trailing separator lets callers
	 * append a bare file name, as in IMAGE_FOLDER + name + ".jpg".
	 */
	public static final String IMAGE_FOLDER = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator
			+ "宝贝印记"
			+ File.separator;

	GridView gv;

	TextView filecount;
	TextView foldernameTv;
	LinearLayout foldernameLay;
	ImageView folderIv;
	/**
	 * Holds the URL last built by GvAdapter.getView; each call overwrites it, so it only reflects
	 * the most recently drawn cell.
	 */
	String lookimg = "";
	/**
	 * Prefix for opening or previewing album files. The remote relative path is appended to it, as
	 * in the file click handler and GvAdapter.getView.
	 */
	String imgUrl = IP.IPAdd + "SchMasterStar/findyun/";
	/**
	 * Root of every remote album path. A folder path is uploadpath + "/" + user + mediaType + "/"
	 * + encoded folder, so user "u1" and folder "Park" in photos give
	 * "sdkh/babydiary/u1/photo/Park".
	 */
	String uploadpath = "sdkh/babydiary";
	/**
	 * JSON key of the listing level being shown: "diretoryinfo" at folder level and "fileinfo"
	 * inside a folder. setGv reads the array under this key, and several branches compare against
	 * "fileinfo" to choose folder or file behaviour.
	 */
	String filetype = "diretoryinfo";
	/**
	 * Name of the folder being browsed. It is set when a folder cell is clicked and reused to
	 * build upload, rename, delete and view paths for files inside it.
	 */
	String foldername = "";
	/**
	 * Either "/photo" or "/video". It is spliced into every album path and chooses the MIME type,
	 * the placeholder icons and whether upbtn1 offers camera or video capture.
	 */
	String mediaType = "/photo";
	/**
	 * isAdd, isNew and isSet pick the branch in onBtnUp. onTab, onPhoto, onGoback and setGv switch
	 * them together with upbtn1's background image.
	 */
	boolean isAdd = true;
	boolean isNew = false;
	/**
	 * Main-thread handler for results posted by the background threads. After any case, including
	 * thumbnails, it dismisses proDialog, so a worker only needs to post a code to end the busy
	 * dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Case 0 comes from geneItems when query returned a list. A new adapter is built
				// on sNewsList each time, and onLoad stops the pull-to-refresh indicators.
				sNewsAdapter = new NewsAdapter(MainActivity.this, sNewsList);
				sListView.setAdapter(sNewsAdapter);
				MainActivity.this.onLoad();
				break;
			case 1:
				Toast.makeText(MainActivity.this, "操作成功", Toast.LENGTH_LONG)
						.show();
				// Case 1 follows a timeline delete whose reply matched the success text, so the
				// list is fetched again to drop the removed entry.
				geneItems();
				break;
			case 2:
				Toast.makeText(MainActivity.this, "操作失败", Toast.LENGTH_LONG)
						.show();
				break;
			case 3:
				// Case 3 is posted by getbabydata when the server has no baby record. clickindex 5
				// tells onResume to finish if SetActivity.isExit is set on return, and otherwise
				// to reload the profile.
				clickindex = 5;
				startActivity(new Intent(MainActivity.this, SetActivity.class));
				break;
			case 4:
				// Case 4 means query returned null, so the list is emptied rather than left
				// showing stale rows.
				sListView.setAdapter(null);
				onLoad();
				break;
			case 5:

				Log.i("Moyu", "babymap.getname===" + babymap.get("name"));
				// Case 5 copies babymap into both the header views and the centre tab's views. The
				// photo URL is the upload folder plus the URL-encoded "path" value.
				babyname.setText(babymap.get("name") + "");
				babysex.setText(babymap.get("sex"));
				babyage.setText(babymap.get("birthday"));
				String urlpaths = "http://203.0.113.10:8001/Family/Upload/"
						+ URLEncoder.encode(babymap.get("path"));
				imageLoader.DisplayImage(urlpaths, headiv, 0);
				baby_birthday.setText("生日：" + babymap.get("birthday"));
				baby_name.setText("姓名：" + babymap.get("name"));
				baby_sex.setText("性别：" + babymap.get("sex"));

				String urlpaths2 = "http://203.0.113.10:8001/Family/Upload/"
						+ URLEncoder.encode(babymap.get("path"));
				imageLoader.DisplayImage(urlpaths2, centeriv, 0);
				break;
			case 9:
				popmsg();
				break;
			case 10:
				((ImageView) msg.obj).setImageBitmap((Bitmap) msg.getData().getParcelable("thumbnail"));
				break;
			case 11:
				((ImageView) msg.obj).setImageResource(R.drawable.videofile);
				break;
			case 12:
				exportView((String) msg.obj);
				break;
			}
			// Runs after every case, including 10 and 11, so a thumbnail arriving also closes any
			// busy dialog that is showing.
			proDialog.dismissDialog();

		}
	};
	/**
	 * When false, the next getbabydata call skips showing proDialog and then sets this back to
	 * true. onCreate uses this so the first profile load runs without the dialog.
	 */
	boolean isshowDialog = true;
	/**
	 * Records which child activity was opened: 1 for AddActivity, 4 for SetActivity editing, 5 for
	 * SetActivity after an empty profile. onResume reads it once and resets it to 0.
	 */
	int clickindex = 0;

	/**
	 * Handles album replies: listings, uploads, renames and deletes. Several cases re-list the
	 * current folder by sending a links=...&sql=2 request back to this same handler. Like
	 * `handler`, it dismisses proDialog after every case.
	 */
	Handler handlerAdd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				// isSetGvadd is true only while getphotodata's listing is outstanding. In that
				// state case 2 shows a grid holding just the add-folder cell, the empty-name entry
				// GvAdapter draws with the add icon.
				if (isSetGvadd) {
					List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("name", "");
						list.add(map);
					}
					gv.setAdapter(new GvAdapter(MainActivity.this, list));
					isSetGvadd = false;
				}
				break;
			case 0:
				Toast.makeText(MainActivity.this, "上传失败", Toast.LENGTH_LONG)
						.show();
				break;
			case 1:

				Toast.makeText(MainActivity.this, "上传成功", Toast.LENGTH_LONG)
						.show();
				// After an upload succeeds, the current folder is re-listed so the new file
				// appears. The folder name is URL-encoded, just as it was when the folder was
				// opened.
				String str2 = uploadpath + "/" + LoginActivity.user.getUser()
						+ mediaType + "/" + URLEncoder.encode(foldername);
				UploadManager.uploadFile(
						null,
						IP.IPAdd + "SchMasterStar/UploadBelongHandler.ashx"
								+ "?links=" + str2 + "&sql=2", handlerAdd);

				break;
			case 3:
				Toast.makeText(MainActivity.this, "操作成功", Toast.LENGTH_LONG)
						.show();
				isSetGvadd = false;
				if (msg.obj != null) {
					String str = (String) msg.obj;

					// The reply is a listing only if it contains the current filetype key.
					// filetype switches to "fileinfo" before a folder's listing request is sent,
					// so that listing is recognised here. Any other reply reloads the folder level
					// through getphotodata.
					if (str.contains(filetype)) {
						setGv(str, filetype);
						// Inside a folder, the header shows the folder name and a photo or video
						// icon chosen by mediaType. At folder level the header is hidden.
						if (filetype.equals("fileinfo")) {
							foldernameTv.setText(foldername);
							int i = R.drawable.video_icon;
							if (mediaType.equals("/photo"))
								i = R.drawable.photo_icon;
							folderIv.setImageResource(i);
							foldernameLay.setVisibility(View.VISIBLE);

						} else {
							foldernameLay.setVisibility(View.GONE);
						}
					} else {
						getphotodata();
					}

				}

				break;

			case 5:
				Toast.makeText(MainActivity.this, "操作成功", Toast.LENGTH_LONG)
						.show();
				if (msg.obj != null) {
					String str = (String) msg.obj;
					// Case 5 answers a file rename or delete inside a folder. Unless the reply is
					// already a listing, the folder is re-listed to show the change.
					if (!str.contains(filetype)) {

						String str2ulr = uploadpath + "/"
								+ LoginActivity.user.getUser() + mediaType
								+ "/" + URLEncoder.encode(foldername);
						proDialog.showDialog();

						UploadManager.uploadFile(
								null,
								IP.IPAdd
										+ "SchMasterStar/UploadBelongHandler.ashx"
										+ "?links=" + str2ulr + "&sql=2",
								handlerAdd);

					}
				}

				break;
			case 6:
				Toast.makeText(MainActivity.this, "上传成功", Toast.LENGTH_LONG)
						.show();
				// Video uploads show progressBar and the uping label instead of proDialog. This
				// case hides them before re-listing the folder.
				progressBar.setVisibility(View.GONE);
				uping.setVisibility(View.GONE);
				String str3ulr = uploadpath + "/" + LoginActivity.user.getUser()
						+ mediaType + "/" + URLEncoder.encode(foldername);

				UploadManager.uploadFile(
						null,
						IP.IPAdd + "SchMasterStar/UploadBelongHandler.ashx"
								+ "?links=" + str3ulr + "&sql=2", handlerAdd);

				break;
			}
			proDialog.dismissDialog();

		}
	};
	/**
	 * Local path of the capture or pick to upload. It is set before the camera starts so
	 * onActivityResult can read the file back, and stays empty until a path is chosen.
	 */
	String imagePath = "";
	String imgName = "";
	/**
	 * Set by getphotodata and cleared by handlerAdd case 3, so only a folder-level request that
	 * ends in case 2 builds the empty grid.
	 */
	boolean isSetGvadd = false;

	/**
	 * The upbtn1 button's action depends on the tab and the album level. isSet edits the profile,
	 * isNew creates a folder, isAdd adds a diary entry, and otherwise the user is inside a folder
	 * and can capture or pick media for it. The flags are checked in that order, so isSet wins if
	 * more than one is true.
	 */
	public void onBtnUp(View v) {
		if (isSet) {
			clickindex = 4;
			startActivity(new Intent(MainActivity.this, SetActivity.class)
					.putExtra("babymap", babymap));
		} else if (isNew) {
			final EditText et = new EditText(this);
			new AlertDialog.Builder(this).setTitle("请输入名称").setView(et)
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (!et.getText().toString().equals("")) {
								String str = uploadpath + "/"
										+ LoginActivity.user.getUser()
										+ mediaType + "/"
										+ URLEncoder.encode(et.getText().toString().trim());
                                proDialog.showDialog();
								UploadManager
										.uploadFile(
												null,
												IP.IPAdd
														+ "SchMasterStar/UploadBelongHandler.ashx"
														+ "?Uploadpath=" + str
														+ "&filename=" + "&sql=1",
												handlerAdd);
							}
						}
					}).create().show();
		} else if (isAdd) {
			clickindex = 1;
			startActivity(new Intent(MainActivity.this, AddActivity.class));
		} else {
			// Request codes used by onActivityResult: 4 for video capture, 3 for a local video
			// pick, 1 for photo capture and 5 for the album picker.
			if (mediaType.equals("/video")) {
				new AlertDialog.Builder(this)
						.setItems(new String[] { "拍摄视频", "从本地选择" },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											Intent intent = new Intent();
											// 指定开启系统录像的Action
											DateFormat d = new SimpleDateFormat(
													"yyyyMMddHHmmss");
											String name = d.format(new Date());
											intent.setAction("android.media.action.VIDEO_CAPTURE");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											// The file name is the 14-digit yyyyMMddHHmmss
											// timestamp plus ".3gp". The path is stored in
											// imagePath before the recorder starts because
											// onActivityResult uploads from it.
											imagePath = IMAGE_FOLDER + name
													+ ".3gp";
											// Creates the capture folder if it is missing so the
											// recorder has somewhere to write the EXTRA_OUTPUT
											// file.
											File f = new File(IMAGE_FOLDER);
											if (!f.exists())
												f.mkdirs();
											File file = new File(imagePath);// 将要保存视频的路径
											Uri uri = Uri.fromFile(file);
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													uri);
											startActivityForResult(intent, 4);
										} else {
											ImageUtil.getLocalVideo(
													MainActivity.this, 3);
										}
									}
								}).create().show();
			} else {
				new AlertDialog.Builder(this)
						.setItems(new String[] { "拍照", "从相册选择" },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {

											Intent intent = new Intent();
											// 指定开启系统相机的Action
											DateFormat d = new SimpleDateFormat(
													"yyyyMMddHHmmss");
											String name = d.format(new Date());
											intent.setAction("android.media.action.IMAGE_CAPTURE");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											// Same scheme as video capture, with a ".jpg" suffix.
											// Request code 1 triggers the upload once RESULT_OK
											// comes back.
											imagePath = IMAGE_FOLDER + name
													+ ".jpg";
											File f = new File(IMAGE_FOLDER);
											if (!f.exists())
												f.mkdirs();
											File file = new File(imagePath);// 将要保存图片的路径
											Uri uri = Uri.fromFile(file);
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													uri);
											startActivityForResult(intent, 1);
										} else {
											// PhotoAlbumActivity's selection is read back from
											// AddActivity.selectList under request code 5.
											startActivityForResult(
													new Intent(
															MainActivity.this,
															PhotoAlbumActivity.class),
													5);
										}
									}
								}).create().show();
			}

		}

	}

	/**
	 * Shows the pending server notice held in msg. getsendmsg fills msg and msgID before posting
	 * code 9, which calls this on the main thread. The two full-width spaces indent the first line
	 * of the text.
	 */
	public void popmsg() {
		Log.i("Moyus", "-*------------------" + msg);
		View v = LayoutInflater.from(this).inflate(R.layout.popmsg_dialog, null);
		TextView tv = (TextView) v.findViewById(R.id.tv);
		tv.setText("　　" + msg);
		dialog = new Dialog(this, R.style.UpdateDialog);
		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * Handles the notice dialog's buttons. repair_ok opens feedback and leaves the dialog up. Any
	 * other button closes it and posts sql=3 with flag "1" for msgID on a background thread.
	 * getsendmsg only shows entries whose Flag is "0", and any failure of this post is printed and
	 * ignored.
	 */
	public void onPopmsg(View v) {
		if (v.getId() == R.id.repair_ok) {
			startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
		} else {
			dialog.dismiss();
			new Thread(new Runnable() {

				@Override
				public void run() {

					Map<String, String> param0 = new HashMap<String, String>();
					param0.put("sql", "3");
					param0.put("ID", msgID);
					param0.put("account", LoginActivity.user.getUser());
					param0.put("softwareID", getApplication().getPackageName());
					param0.put("message", msg);
					param0.put("flag", "1");

					try {
						PostToJson.sendPostRequest(getResources()
								.getString(R.string.SendMsg), param0, "UTF-8");

					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}
			}).start();
		}
	}

	/**
	 * Polls for notices with sql=5 for the logged-in account. It keeps the first entry whose Flag
	 * is "0" and whose SoftwareID equals this app's package name, stores it in msg and msgID, and
	 * posts code 9 so popmsg runs on the UI thread. Network or JSON failures are printed and
	 * nothing is shown.
	 */
	public void getsendmsg() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					Map<String, String> param0 = new HashMap<String, String>();
					param0.put("sql", "5");
					param0.put("account", LoginActivity.user.getUser());
					String str = PostToJson.sendPostRequest(getResources()
							.getString(R.string.SendMsg), param0, "UTF-8");
					JSONArray jarray = new JSONArray(str);
					if (jarray.length() > 0) {
						for (int i = 0; i < jarray.length(); i++) {
							JSONObject jso = jarray.getJSONObject(i);
							if (jso.getString("Flag").equals("0")) {
								if (jso.getString("SoftwareID").equals(
										getApplication().getPackageName())) {
									msg = jso.getString("Message");
									msgID = jso.getString("ID");
									// The break keeps it to one notice per poll, even when several
									// match.
									handler.sendEmptyMessage(9);
									break;
								}
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();

				}

			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		proDialog = new MyProDialog(MainActivity.this);
		imageLoader = new ImageLoader(this);
		// Without a logged-in user, the login screen is opened and this activity finishes.
		if (LoginActivity.user == null || LoginActivity.user.getUser() == null) {
			Log.i("Moyu", "------------------------------nullsssss");
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			finish();
		}

		// Starts an update check only when a network connection is present.
		if (NetWorkUtil.isNetworkConnected(MainActivity.this)) {
			UpdateApk updateApk = new UpdateApk(this, false);
			updateApk.createDialog();
		}
		getsendmsg();

		gv = (GridView) findViewById(R.id.photogv);
		timesLay = (LinearLayout) findViewById(R.id.timeslay);
		centerLay = (ScrollView) findViewById(R.id.centerslay);
		photosLay = (LinearLayout) findViewById(R.id.photoslay);
		encyclopediaLay = (ScrollView) findViewById(R.id.encyclopediaLay);
		filecount = (TextView) findViewById(R.id.filecount);
		foldernameTv = (TextView) findViewById(R.id.foldername);
		foldernameLay = (LinearLayout) findViewById(R.id.foldernameLay);
		folderIv = (ImageView) findViewById(R.id.icon);
		uping = (TextView) findViewById(R.id.uping);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		photoiv = (ImageView) findViewById(R.id.photoiv);
		headiv = (ImageView) findViewById(R.id.head_iv);
		centeriv = (ImageView) findViewById(R.id.center_iv);
		babyname = (TextView) findViewById(R.id.baby_name);
		babysex = (TextView) findViewById(R.id.baby_sex);
		babyage = (TextView) findViewById(R.id.baby_age);
		topTv = (TextView) findViewById(R.id.babydtv);

		baby_name = (TextView) findViewById(R.id.center_baby_name);
		baby_sex = (TextView) findViewById(R.id.center_baby_sex);
		baby_birthday = (TextView) findViewById(R.id.center_baby_birthday);
		// A "babymap" extra supplies the profile directly, and code 5 fills the views from it.
		// Without extras the profile is fetched, and isshowDialog is cleared first so that load
		// shows no busy dialog.
		if (getIntent().getExtras() != null) {

			babymap = (HashMap<String, String>) getIntent().getExtras().get(
					"babymap");
			handler.sendEmptyMessage(5);
		} else {
			isshowDialog = false;
			getbabydata();
		}

		// Grid taps. setGv always appends one empty-name entry, so the last position is the add
		// cell. At folder level that cell creates a folder. Inside a folder GvAdapter hides it,
		// and the filetype check ignores it.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				if (position == gv.getAdapter().getCount() - 1) {
					if (!filetype.equals("fileinfo")) {
						final EditText et = new EditText(MainActivity.this);
						new AlertDialog.Builder(MainActivity.this)
								.setTitle("请输入名称")
								.setView(et)
								.setNegativeButton("取消", null)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												if (!et.getText().toString()
														.equals("")) {
													String str = uploadpath
															+ "/"
															+ LoginActivity.user
																	.getUser()
															+ mediaType
															+ "/"
															+ URLEncoder.encode(et.getText().toString().trim());
													proDialog.showDialog();
													UploadManager
															.uploadFile(
																	null,
																	IP.IPAdd
																			+ "SchMasterStar/UploadBelongHandler.ashx"
																			+ "?Uploadpath="
																			+ str
																			+ "&filename="
																			+ "&sql=1",
																	handlerAdd);
												}
											}
										}).create().show();
					}

				} else {
					// At folder level a tap opens that folder. foldername is stored and filetype
					// becomes "fileinfo" right after the listing request is sent, so handlerAdd
					// case 3 looks for the "fileinfo" key in the reply. Inside a folder the tap
					// opens the file's URL in an outside viewer.
					String text = ((GvAdapter) gv.getAdapter()).getText(position);
					if (!filetype.equals("fileinfo")) {
						foldername = text;
						String str = uploadpath + "/"
								+ LoginActivity.user.getUser() + mediaType
								+ "/" + URLEncoder.encode(text);
						proDialog.showDialog();
						UploadManager.uploadFile(
								null,
								IP.IPAdd
										+ "SchMasterStar/UploadBelongHandler.ashx"
										+ "?links=" + str + "&sql=2",
								handlerAdd);
						filetype = "fileinfo";
					} else {
						proDialog.showDialog();
						String type = "video/*";
						if (mediaType.equals("/photo"))
							type = "image/*";
						String str = imgUrl + uploadpath + "/"
								+ LoginActivity.user.getUser() + mediaType
								+ "/" + URLEncoder.encode(foldername) + "/"
								+ URLEncoder.encode(text);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(str), type);
						startActivity(intent);
						proDialog.dismissDialog();
					}
				}
			}
		});

		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {

				// The add cell has an empty name and gets no rename or delete menu. Returning
				// false there leaves the long press unhandled.
				if (!((GvAdapter) gv.getAdapter()).getText(position).equals("")) {

					new AlertDialog.Builder(MainActivity.this)
							.setItems(new String[] { "重命名", "删除" },
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int which) {
											String text = ((GvAdapter) gv
													.getAdapter()).getText(position);
											// Two paths are built for the pressed cell. str treats
											// the cell as a folder under the media root, and
											// oldfilename treats it as a file inside foldername.
											// Which one is used depends on filetype.
											final String str = uploadpath + "/"
													+ LoginActivity.user.getUser() + mediaType + "/"
													+ URLEncoder.encode(text);

											final String oldfilename = uploadpath
													+ "/"
													+ LoginActivity.user.getUser()
													+ mediaType + "/"
													+ URLEncoder.encode(foldername)
													+ "/"
													+ URLEncoder.encode(text);
											if (which == 0) {
												final EditText et = new EditText(
														MainActivity.this);
												new AlertDialog.Builder(
														MainActivity.this)
														.setTitle("请输入新名称")
														.setView(et)
														.setNegativeButton(
																"取消", null)
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {

																		if (!et.getText()
																				.toString()
																				.equals("")) {

																			String str2 = uploadpath
																					+ "/"
																					+ LoginActivity.user
																							.getUser()
																					+ mediaType
																					+ "/"
																					+ URLEncoder
																							.encode(et.getText()
																									.toString().trim());

																			proDialog.showDialog();

																			if (filetype
																					.equals("fileinfo")) {

																				// A file rename keeps the old extension by copying
																				// everything from the last "." of oldfilename.
																				// Renaming "a.jpg" to "b" gives ".../Park/b.jpg".
																				// The request uses tag=2 and reply code 5, so case 5
																				// re-lists the folder.
																				String newfilename = uploadpath
																						+ "/"
																						+ LoginActivity.user
																								.getUser()
																						+ mediaType
																						+ "/"
																						+ URLEncoder
																								.encode(foldername)
																						+ "/"
																						+ URLEncoder
																								.encode(et.getText()
																										.toString().trim())
																						+ oldfilename
																								.substring(oldfilename
																										.lastIndexOf("."));

																				UploadManager
																						.requestHttp(
																								IP.IPAdd
																										+ "SchMasterStar/UploadBelongHandler.ashx"
																										+ "?"
																										+ "filename="
																										+ oldfilename
																										+ "&tag=2&"
																										+ "sql=4&"
																										+ "packagename="
																										+ newfilename,
																								handlerAdd,
																								5);
																			} else {

																				// A folder rename sends tag=1 with the old and new
																				// folder paths as filename and packagename.
																				UploadManager
																						.uploadFile(
																								null,
																								IP.IPAdd
																										+ "SchMasterStar/UploadBelongHandler.ashx"
																										+ "?"
																										+ "filename="
																										+ str
																										+ "&tag=1&"
																										+ "sql=4&"
																										+ "packagename="
																										+ str2,
																								handlerAdd);
																			}
																		}

																	}
																}).create()
														.show();
											} else {
												proDialog.showDialog();
												// Deletes use sql=3. Files inside a folder send
												// tag=2 and reply through case 5 to re-list the
												// folder. Folders send tag=1 and reply through case
												// 3, which reloads the folder list.
												if (filetype.equals("fileinfo")) {
													UploadManager
															.requestHttp(
																	IP.IPAdd
																			+ "SchMasterStar/UploadBelongHandler.ashx"
																			+ "?sql=3&tag=2&links="
																			+ oldfilename,
																	handlerAdd,
																	5);
												} else {
													UploadManager
															.requestHttp(
																	IP.IPAdd
																			+ "SchMasterStar/UploadBelongHandler.ashx"
																			+ "?sql=3&tag=1&links="
																			+ str,
																	handlerAdd,
																	3);
												}
											}
										}
									}).create().show();
					// Handled, so the tap that ends the long press opens nothing.
					return true;
				}

				return false;
			}
		});
		sListView = (XListView) findViewById(R.id.xListView);

		sListView.setPullLoadEnable(true);// 设置可以加载
		sListView.setXListViewListener(this);// 设置监听
		// Taps on timeline rows. Position 0 is the list's header, so row i maps to sNewsList entry
		// i - 1, and a tap on position 0 does nothing.
		sListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int i, long id) {

				new AlertDialog.Builder(MainActivity.this)
						.setItems(new String[] { "查看", "删除" },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (i != 0) {

											if (which == 0) {
												clickindex = 1;
												Intent intent = new Intent(
														MainActivity.this,
														AddActivity.class);
												intent.putExtra(
														"contents",
														sNewsList
																.get(i - 1)
																.getContents());
												String times = sNewsList
														.get(i - 1).getTimes();
												// Only the date part of Times is passed: the text
												// before the first space, so a value like "D T"
												// becomes "D".
												times = times
														.substring(
																0,
																times.indexOf(" "));
												intent.putExtra("times", times);
												intent.putExtra(
														"id",
														sNewsList.get(i - 1)
																.getID());
												intent.putExtra(
														"path",
														sNewsList.get(i - 1)
																.getPaths());
												Log.i("Moyus", "position=="
														+ (i));
												for (int i1 = 0; i1 < sNewsList
														.size(); i1++) {
													Log.i("Moyus",
															"i==" + i1
																	+ "=con="
																	+ sNewsList.get(
																			i1)
																			.getContents());
												}
												// Request code 10 has no branch in onActivityResult.
												// Setting clickindex to 1 above makes onResume
												// reload the timeline on return.
												startActivityForResult(intent,
														10);
											} else {
												new AlertDialog.Builder(
														MainActivity.this)
														.setTitle("提示信息")
														.setMessage("确定删除吗?")
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		proDialog.showDialog();
																		new Thread(
																				new Runnable() {

																					@Override
																					public void run() {
																						try {
																							String str = Web.delete(
																									sNewsList
																											.get(i - 1)
																											.getID(),
																									getResources()
																											.getString(
																													R.string.timeshaft));
																							Log.i("Moyus",
																									"str==="
																											+ str);
																							// Deletion counts as successful only when the reply
																							// equals the exact success text. Any other reply or
																							// an exception posts code 2.
																							if (str.equals("删除成功")) {
																								handler.sendEmptyMessage(1);
																							} else {
																								handler.sendEmptyMessage(2);
																							}

																						} catch (Exception e) {
																							e.printStackTrace();
																							handler.sendEmptyMessage(2);
																						}

																					}
																				})
																				.start();
																	}
																}).setNegativeButton("取消", null).create().show();
											}
										}
									}
								}).create().show();
			}
		});
		bottom1 = (ImageView) findViewById(R.id.bottom1);
		bottom2 = (ImageView) findViewById(R.id.bottom2);
		bottom3 = (ImageView) findViewById(R.id.bottom3);
		bottom4 = (ImageView) findViewById(R.id.bottom4);

		bottom1.setImageResource(R.drawable.bottom11);

		ChangeSizeUtil.changeView(this,
				(ViewGroup) findViewById(R.id.mainLay));
		// The first timeline load, on a background thread. Its result arrives at handler as code 0
		// or 4.
		geneItems();
	}

	/**
	 * Shows where the exported PDF was saved and offers to open it with a viewer for
	 * "application/pdf". When no app can handle the intent, the exception is caught and a toast is
	 * shown.
	 */
	public void exportView(final String str) {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle("书籍保存路径为")
				.setMessage(
						str + "\n" + "(请确保您的手机上装有pdf阅读器,否则将不能打开)")
				.setPositiveButton("打开", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(str)),
									"application/pdf");
							startActivity(intent);
						} catch (Exception e) {

							Toast.makeText(MainActivity.this, "没有找到合适的程序打开",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

					}
				}).setNegativeButton("返回", null).create().show();
	}

	/**
	 * Exports the timeline and baby profile as a PDF. The name field defaults to the baby's name
	 * followed by today's yyyyMMdd, so "Bo" gives "Bo" plus eight digits. If babymap is missing,
	 * the exception is caught and the field stays empty.
	 */
	public void onExport(View v) {
		Toast.makeText(MainActivity.this, "导出", Toast.LENGTH_LONG).show();
		final EditText et = new EditText(MainActivity.this);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			String time = sdf.format(new Date());
			Log.i("Moyus", time + "jjjjjjj");
			et.setText(babymap.get("name") + time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(this)
				.setTitle("编辑成书")
				.setMessage(
						"该功能将会把您的宝贝印迹信息编辑成pdf书籍。\n点击确定将会自动保存到“宝贝印迹”文件夹下")
				.setView(et)
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// An empty or blank name is refused with a toast and nothing is
								// built.
								if (et.getText().toString().trim().equals(""))
									Toast.makeText(MainActivity.this, "名称不可为空",
											Toast.LENGTH_LONG).show();
								else {
									proDialog.showDialog();
									new Thread(new Runnable() {

										@Override
										public void run() {
											CreatPDF mCreatPDF = new CreatPDF();
											mCreatPDF.setPdfPath(IMAGE_FOLDER); // 指定导出路径
											// Runs on a background thread over the current
											// sNewsList and babymap. The name is read from the
											// dialog's EditText again inside the thread.
											boolean flag = mCreatPDF.createPDF(
													MainActivity.this,
													sNewsList, et.getText()
															.toString().trim(),
													babymap);
											if (flag) {
												Message msg = handler
														.obtainMessage();
												msg.what = 12;
												// On success the path is rebuilt from IMAGE_FOLDER,
												// the trimmed name and ".pdf", and posted as code 12
												// for exportView. A false result posts code 2.
												msg.obj = IMAGE_FOLDER
														+ et.getText()
																.toString()
																.trim() + ".pdf";
												handler.sendMessage(msg);
											} else {
												handler.sendEmptyMessage(2);
											}

										}
									}).start();
								}

							}
						}).setNegativeButton("取消", null).create().show();

	}

	public void onCollect(View v) {
		startActivity(new Intent(MainActivity.this, CollectActivity.class));
	}

	/**
	 * Logs out by blanking the saved password in the "loginsch" preferences. commit writes it
	 * synchronously before the login screen opens.
	 */
	public void onLogoff(View v) {
		SharedPreferences preferences = this.getSharedPreferences("loginsch",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("password", "");
		editor.commit();
		startActivity(new Intent(MainActivity.this, LoginActivity.class));
		finish();
	}

	public void onForum(View v) {
		startActivity(new Intent(MainActivity.this, FctWebActivity.class));
	}

	public void onFAQ(View v) {
		startActivity(new Intent(MainActivity.this, HelpActivity.class));
	}

	public void onOpinion(View v) {
		startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
	}

	public void onAlert(View v) {
		startActivity(new Intent(MainActivity.this, ScheduleTipActivity.class));
	}

	/**
	 * Returns from a folder to the folder list of the current media type. isNew makes upbtn1
	 * create folders again, with the new-folder background.
	 */
	public void onGoback(View v) {
		filetype = "diretoryinfo";
		isNew = true;
		findViewById(R.id.upbtn1).setBackgroundResource(R.drawable.xj);
		getphotodata();
	}

	/**
	 * Switches the album between photos and videos. Both tab views are reset to the light colour,
	 * then the pressed one is highlighted. Either choice goes back to folder level and reloads.
	 */
	public void onPhoto(View v) {
		isNew = true;
		findViewById(R.id.upbtn1).setBackgroundResource(R.drawable.xj);
		findViewById(R.id.photolay).setBackgroundColor(
				Color.parseColor("#88dafd"));
		findViewById(R.id.videolay).setBackgroundColor(
				Color.parseColor("#88dafd"));
		v.setBackgroundColor(Color.parseColor("#03aefd"));
		switch (v.getId()) {
		case R.id.photolay:
			((TextView) findViewById(R.id.phototv)).setTextColor(Color
					.parseColor("#ffffff"));
			((TextView) findViewById(R.id.videotv)).setTextColor(Color
					.parseColor("#03aefd"));
			filetype = "diretoryinfo";
			mediaType = "/photo";

			getphotodata();

			break;
		case R.id.videolay:
			((TextView) findViewById(R.id.phototv)).setTextColor(Color
					.parseColor("#03aefd"));
			((TextView) findViewById(R.id.videotv)).setTextColor(Color
					.parseColor("#ffffff"));
			filetype = "diretoryinfo";
			mediaType = "/video";

			getphotodata();

			break;

		default:
			break;
		}
	}

	public void onUpdate(View v) {
		if (NetWorkUtil.isNetworkConnected(MainActivity.this)) {
			UpdateApk updateApk = new UpdateApk(this, true);
			updateApk.createDialog();
		}
	}

	/**
	 * Maps each topic layout to a type code "1" to "7" for EncyclopediaActivity. A view not listed
	 * passes an empty type.
	 */
	public void onBaiKe(View v) {
		String type = "";
		switch (v.getId()) {
		case R.id.earlyeduLay:
			type = "1";
			break;
		case R.id.healthLay:
			type = "2";
			break;
		case R.id.foodLay:
			type = "3";
			break;
		case R.id.sleepLay:
			type = "4";
			break;
		case R.id.childrearingLay:
			type = "5";
			break;
		case R.id.coupLay:
			type = "6";
			break;
		case R.id.beautymumLay:
			type = "7";
			break;
		}

		startActivity(new Intent(this, EncyclopediaActivity.class).putExtra(
				"type", type));
	}

	/**
	 * Opens profile editing. clickindex 4 makes onResume fetch the profile again.
	 */
	public void onClick(View v) {
		clickindex = 4;
		startActivity(new Intent(MainActivity.this, SetActivity.class)
				.putExtra("babymap", babymap));
	}

	/**
	 * Opens a new diary entry. clickindex 1 makes onResume reload the timeline.
	 */
	public void onAdd(View v) {
		clickindex = 1;
		startActivity(new Intent(MainActivity.this, AddActivity.class));
	}

	/** Bottom tabs: shows the tab's section, marks its icon, and sets the title and what upbtn1 does. */
	public void onTab(View v) {
		ImageView[] tabs = { bottom1, bottom2, bottom3, bottom4 };
		int[] icons = { R.drawable.bottom1, R.drawable.bottom2, R.drawable.bottom3, R.drawable.bottom4 };
		int[] chosen = { R.drawable.bottom11, R.drawable.bottom22, R.drawable.bottom33, R.drawable.bottom44 };
		View[] sections = { timesLay, photosLay, encyclopediaLay, centerLay };
		String[] titles = { "宝贝印记", "相册", "育儿百科", "宝宝中心" };
		// The arrays are parallel: index i of tabs, icons, chosen, sections and titles all belong
		// to the same tab.
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setImageResource(tabs[i] == v ? chosen[i] : icons[i]);
			sections[i].setVisibility(tabs[i] == v ? View.VISIBLE : View.GONE);
			if (tabs[i] == v)
				topTv.setText(titles[i]);
		}
		// Only the timeline tab adds entries and only the centre tab opens settings. upbtn1 is
		// hidden on the encyclopedia tab.
		isAdd = v == bottom1;
		isNew = false;
		isSet = v == bottom4;
		View up = findViewById(R.id.upbtn1);
		up.setVisibility(v == bottom3 ? View.INVISIBLE : View.VISIBLE);
		up.setBackgroundResource(isSet ? R.drawable.sz : R.drawable.tj);
		// Entering the album tab always starts at photo folders.
		if (v == bottom2)
			onPhoto(findViewById(R.id.photolay));
	}

	/**
	 * Reloads whatever the child activity may have changed, based on clickindex. The index is then
	 * reset so later resumes do not reload again. Nothing happens without a logged-in user.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (LoginActivity.user != null) {
			if (clickindex == 1) {
				geneItems();
			} else if (clickindex == 4) {
				getbabydata();
			} else if (clickindex == 5) {
				if (SetActivity.isExit) {
					finish();
				} else {
					getbabydata();
				}
			}
			clickindex = 0;
		}

	}

	/**
	 * A first back press shows a toast and records the time. A second press within 2000 ms exits.
	 * Presses at t and t + 1500 exit, while t + 2500 starts a new window. Other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) // System.currentTimeMillis()无论何时调用，肯定大于2000
			{
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private XListView sListView;
	private List<News> sNewsList;
	private NewsAdapter sNewsAdapter;
	LinearLayout timesLay;
	LinearLayout photosLay;
	ScrollView centerLay;
	ScrollView encyclopediaLay;

	ProgressBar progressBar;
	TextView uping;
	MyProDialog proDialog;

	HashMap<String, String> babymap;
	TextView babyname;
	TextView babysex;
	TextView babyage;
	TextView baby_name;
	TextView baby_sex;
	TextView baby_birthday;

	/**
	 * Fetches the timeline by the user's Belong value and keeps only entries whose UserID equals
	 * the user's ID. It returns null for an empty array. It runs on geneItems' worker thread. The
	 * local sNewsList shadows the field of the same name.
	 */
	public List<News> query(int flag) {
		List<News> sNewsList = null;
		try {
			String str = Web.getList(LoginActivity.user.getBeLong(),
					getResources().getString(R.string.timeshaft));
			JSONArray jsonCus = new JSONArray(str);
			if (jsonCus != null && jsonCus.length() > 0) {
				sNewsList = new ArrayList<News>();
				for (int i = 0; i < jsonCus.length(); i++) {

					News news = new News();
					JSONObject jso = (JSONObject) jsonCus.get(i);
					news.setID(jso.getString("ID"));
					news.setBelong(jso.getString("Belong"));
					news.setTitle(jso.getString("Title"));
					news.setContents(jso.getString("Contents"));
					news.setTimes(jso.getString("Times"));
					news.setUserid(jso.getString("UserID"));
					news.setEdittime(jso.getString("EditTime"));
					news.setFlag(jso.getString("Flag"));
					news.setPaths(jso.getString("Paths"));

					if (jso.getString("UserID").equals(
							LoginActivity.user.getID() + ""))
						sNewsList.add(news);
				}
			}

		} catch (Exception e1) {

			e1.printStackTrace();
			// A failed load says so and keeps the entries shown.
			handler.sendEmptyMessage(2);
			return this.sNewsList;
		}

		return sNewsList;
	}

	/**
	 * Ends the list's refresh and load-more states and stamps the refresh time. The parts are not
	 * zero-padded, so 9 h 5 min 7 s shows as "9:5:7".
	 */
	private void onLoad() {
		sListView.stopRefresh();
		sListView.stopLoadMore();

		Date date = new Date();

		String time = date.getHours() + ":" + date.getMinutes() + ":"
				+ date.getSeconds();
		sListView.setRefreshTime(time);
	}

	/**
	 * Fills the grid from a listing reply: the array under `type`, plus one empty-name entry as
	 * the add cell. A JSON error leaves the current grid unchanged.
	 */
	public void setGv(String str, String type) {
		try {
			JSONObject jso = new JSONObject(str);
			JSONArray jsa = jso.getJSONArray(type);
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < jsa.length(); i++) {
				JSONObject jsono = jsa.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", jsono.getString("name"));
				list.add(map);
			}
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", "");
				list.add(map);
			}
			gv.setAdapter(new GvAdapter(this, list));
			if (type.equals("fileinfo")) {
				isAdd = false;
				isNew = false;
				// The count leaves out the add cell, so three files plus the add entry give a list
				// size of 4 and show 3.
				filecount.setText(list.size() - 1 + "张");
				findViewById(R.id.upbtn1).setBackgroundResource(R.drawable.up);
				findViewById(R.id.upbtn1).setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adapter over name maps for the album grid. It draws files as previews at file level and
	 * folders as icons at folder level, reading the outer filetype, mediaType and foldername each
	 * time a cell is drawn.
	 */
	class GvAdapter extends BaseAdapter {

		List<HashMap<String, String>> list;
		LayoutInflater inflater;

		public GvAdapter(Context c, List<HashMap<String, String>> list) {
			this.list = list;
			inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Returns the cell's name. The add cell returns an empty string.
		 */
		public String getText(int i) {
			return list.get(i).get("name");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses cells through ViewHolder tags. The video placeholder is set before the thumbnail
		 * thread starts, so the cell shows an icon until code 10 or 11 arrives.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gvitem, null);
				viewHolder = new ViewHolder();
				viewHolder.tv = (TextView) convertView.findViewById(R.id.tv);
				viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv.setText(list.get(position).get("name"));
			String name = URLEncoder.encode(list.get(position).get("name"));
			if (filetype.equals("fileinfo")) {
				lookimg = imgUrl + uploadpath + "/"
						+ LoginActivity.user.getUser() + mediaType + "/"
						+ URLEncoder.encode(foldername) + "/" + name;
				Log.i("Moyu", "sss=====" + lookimg);
				if (mediaType.equals("/video")) {
					viewHolder.iv.setImageResource(R.drawable.videofile);

					// Frames are pulled from the remote URL on a separate thread per cell and
					// shown at 120 x 120.
					createVideoThumbnail(viewHolder.iv, lookimg, 120, 120);

				} else {
					imageLoader.DisplayImage(lookimg, viewHolder.iv,
							R.drawable.photofile);
				}

				// Inside a folder the add cell is hidden. Uploading there goes through upbtn1
				// instead.
				if (position == list.size() - 1) {
					convertView.setVisibility(View.GONE);
				} else {
					convertView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mediaType.equals("/photo")) {
					viewHolder.iv.setImageResource(R.drawable.photoitem);
				} else {
					viewHolder.iv.setImageDrawable(null);
				}
				if (position == list.size() - 1) {
					viewHolder.iv.setImageResource(R.drawable.addfolder);
				}
			}
			Log.i("MainActivity", "<<<<<<<" + position);
			return convertView;
		}

	}

	/**
	 * Caches a grid cell's text and icon views so getView skips findViewById on reused cells.
	 */
	class ViewHolder {
		public TextView tv;
		public ImageView iv;
	}

	/**
	 * Uploads imagePath into the current folder with sql=1. When no path has been chosen, it only
	 * re-lists the media root.
	 */
	public void onUp(View v) {
		if (!imagePath.equals("")) {
			File file = new File(imagePath);

			UploadManager
					.uploadFile(
							file,
							IP.IPAdd
									+ "SchMasterStar/UploadBelongHandler.ashx"
									+ "?Uploadpath=" + uploadpath + "/"
									+ LoginActivity.user.getUser() + mediaType
									+ "/" + URLEncoder.encode(foldername)
									+ "&filename="
									+ URLEncoder.encode(file.getName())
									+ "&sql=1", handlerAdd);
		} else {
			UploadManager.uploadFile(null, IP.IPAdd
					+ "SchMasterStar/UploadBelongHandler.ashx" + "?links="
					+ uploadpath + "/" + LoginActivity.user.getUser()
					+ mediaType + "&sql=2", handlerAdd);
		}
	}

	public void onChoose(View v) {
		ImageUtil.getLocalImage(MainActivity.this, 2);
	}

	/**
	 * Uploads what the camera or picker returned, into foldername under the current media type.
	 * Photos use uploadFile with sql=1 and proDialog. Videos use uploadVideoFile with sql=5 and
	 * the progress bar. Codes 2 and 3 do not check resultCode, so a cancelled pick gives null data
	 * and the resulting exception is caught and printed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {

			try {
				// 获取图片在系统中的路径
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Turns the content Uri into a file path by reading the MediaStore DATA column of
				// the first row.
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				imagePath = picturePath;
				imgName = new File(picturePath).getName();
				cursor.close();

				if (!imagePath.equals("")) {
					final File file = new File(imagePath);

					proDialog.showDialog();
					UploadManager
							.uploadFile(
									file,
									IP.IPAdd
											+ "SchMasterStar/UploadBelongHandler.ashx"
											+ "?Uploadpath=" + uploadpath + "/"
											+ LoginActivity.user.getUser()
											+ mediaType + "/"
											+ URLEncoder.encode(foldername)
											+ "&filename="
											+ URLEncoder.encode(file.getName())
											+ "&sql=1", handlerAdd);
				} else {
					proDialog.showDialog();
					UploadManager.uploadFile(null, IP.IPAdd
							+ "SchMasterStar/UploadBelongHandler.ashx" + "?links="
							+ uploadpath + "/" + LoginActivity.user.getUser()
							+ mediaType + "&sql=2", handlerAdd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == 3) {
			// Same lookup for a picked video, though the Images DATA column constant is used for
			// the projection.
			try {
				// 获取视频在系统中的路径
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				imagePath = picturePath;
				imgName = new File(picturePath).getName();
				cursor.close();
				if (!imagePath.equals("")) {
					final File file = new File(imagePath);

					progressBar.setVisibility(View.VISIBLE);
					uping.setText(file.getName() + "正在上传");
					uping.setVisibility(View.VISIBLE);

					UploadManager
							.uploadVideoFile(
									file,
									IP.IPAdd
											+ "SchMasterStar/UploadBelongHandler.ashx"
											+ "?Uploadpath=" + uploadpath + "/"
											+ LoginActivity.user.getUser()
											+ mediaType + "/"
											+ URLEncoder.encode(foldername)
											+ "&filename="
											+ URLEncoder.encode(file.getName())
											+ "&sql=5", handlerAdd);
				} else {
					proDialog.showDialog();
					UploadManager.uploadFile(null, IP.IPAdd
							+ "SchMasterStar/UploadBelongHandler.ashx" + "?links="
							+ uploadpath + "/" + LoginActivity.user.getUser()
							+ mediaType + "&sql=2", handlerAdd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 1 && resultCode == RESULT_OK) {

			// imagePath was set in onBtnUp before the camera opened. Codes 1 and 4 act only on
			// RESULT_OK.
			if (!imagePath.equals("")) {

				File file = new File(imagePath);
				imgName = file.getName();

				proDialog.showDialog();
				UploadManager
						.uploadFile(
								file,
								IP.IPAdd
										+ "SchMasterStar/UploadBelongHandler.ashx"
										+ "?Uploadpath=" + uploadpath + "/"
										+ LoginActivity.user.getUser()
										+ mediaType + "/"
										+ URLEncoder.encode(foldername)
										+ "&filename="
										+ URLEncoder.encode(file.getName())
										+ "&sql=1", handlerAdd);
			} else {
				proDialog.showDialog();
				UploadManager.uploadFile(null, IP.IPAdd
						+ "SchMasterStar/UploadBelongHandler.ashx" + "?links="
						+ uploadpath + "/" + LoginActivity.user.getUser()
						+ mediaType + "&sql=2", handlerAdd);
			}
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			if (!imagePath.equals("")) {
				File file = new File(imagePath);
				imgName = file.getName();

				progressBar.setVisibility(View.VISIBLE);
				uping.setText(file.getName() + "正在上传");
				uping.setVisibility(View.VISIBLE);

				UploadManager
						.uploadVideoFile(
								file,
								IP.IPAdd
										+ "SchMasterStar/UploadBelongHandler.ashx"
										+ "?Uploadpath=" + uploadpath + "/"
										+ LoginActivity.user.getUser()
										+ mediaType + "/"
										+ URLEncoder.encode(foldername)
										+ "&filename="
										+ URLEncoder.encode(file.getName())
										+ "&sql=5", handlerAdd);
			} else {
				proDialog.showDialog();
				UploadManager.uploadFile(null, IP.IPAdd
						+ "SchMasterStar/UploadBelongHandler.ashx" + "?links="
						+ uploadpath + "/" + LoginActivity.user.getUser()
						+ mediaType + "&sql=2", handlerAdd);
			}

		} else if (requestCode == 5) {

			// Each path in the shared selection list is uploaded separately. The list is then
			// cleared so a later return does not upload the same files again.
			if (AddActivity.selectList != null) {
				List<String> list = AddActivity.selectList;
				for (int i = 0; i < list.size(); i++) {
					File file = new File(list.get(i));

					proDialog.showDialog();
					UploadManager
							.uploadFile(
									file,
									IP.IPAdd
											+ "SchMasterStar/UploadBelongHandler.ashx"
											+ "?Uploadpath=" + uploadpath + "/"
											+ LoginActivity.user.getUser()
											+ mediaType + "/"
											+ URLEncoder.encode(foldername)
											+ "&filename="
											+ URLEncoder.encode(file.getName())
											+ "&sql=1", handlerAdd);
				}
				AddActivity.selectList.clear();
			}
		}
	}

	/**
	 * Lists the folders for the current media type. isSetGvadd lets handlerAdd case 2 show an
	 * add-only grid, and reply code 3 lets case 3 fill the grid.
	 */
	public void getphotodata() {
		proDialog.showDialog();
		isSetGvadd = true;
		UploadManager.requestHttp(IP.IPAdd
				+ "SchMasterStar/UploadBelongHandler.ashx" + "?links="
				+ uploadpath + "/" + LoginActivity.user.getUser() + mediaType
				+ "&sql=2", handlerAdd, 3);
	}

	/**
	 * Fetches the baby profile with sql=2 for the user's ID and keeps only the first record. The
	 * map is assigned to babymap before code 5 is posted, because the handler reads that field. An
	 * empty reply posts 3 to open setup, and a failure posts 2.
	 */
	public void getbabydata() {
		if (isshowDialog)
			proDialog.showDialog();
		isshowDialog = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> param0 = new HashMap<String, String>();
					param0.put("sql", "2");
					param0.put("userid", LoginActivity.user.getID() + "");
					String str = PostToJson.sendPostRequest(getResources()
							.getString(R.string.BabyDiary), param0, "UTF-8");
					JSONArray jarray = new JSONArray(str);
					if (jarray != null && jarray.length() > 0) {
						JSONObject jso = jarray.getJSONObject(0);

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("ID", jso.getString("ID"));
						map.put("name", jso.getString("name"));
						map.put("sex", jso.getString("sex"));
						map.put("birthday", jso.getString("birthday"));
						map.put("height", jso.getString("height"));
						map.put("weight", jso.getString("weight"));
						map.put("father", jso.getString("father"));
						map.put("mother", jso.getString("mother"));
						map.put("path", jso.getString("path"));
						map.put("userid", jso.getString("userid"));
						map.put("Belong", jso.getString("Belong"));

						babymap = map;
						handler.sendEmptyMessage(5);
					} else {
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}).start();

	}

	/**
	 * Reloads the whole timeline on a worker thread. Code 0 shows the new list and code 4 clears
	 * it. proDialog stays up until either arrives.
	 */
	private void geneItems() {
		proDialog.showDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				sNewsList = query(0);
				if (sNewsList == null) {
					handler.sendEmptyMessage(4);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}).start();

	}

	/**
	 * Pull-to-refresh and load-more both reload the full list after a 2000 ms delay on the main
	 * thread. Load-more fetches no further page.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				geneItems();
				onLoad();
			}
		}, 2000);
	}

	TextView topTv;
	ImageView photoiv, headiv, centeriv, bottom1, bottom2, bottom3, bottom4;
	boolean isSet = false;
	private long exitTime = 0;
	/**
	 * msg and msgID hold the notice picked by getsendmsg until popmsg shows it and onPopmsg
	 * reports it.
	 */
	String msg;
	String msgID;
	Dialog dialog;

	/**
	 * Pulls one frame from a video URL on a new thread and scales it to width x height. The result
	 * is posted as code 10 with the bitmap, or code 11 so the cell keeps the video icon.
	 */
	@SuppressLint("NewApi")
	private void createVideoThumbnail(final ImageView v,
			final String url, final int width, final int height) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					// From API 14 on, the overload that takes a headers map is used with an empty
					// map.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						retriever.setDataSource(url,
								new HashMap<String, String>());
					} else {
						retriever.setDataSource(url);
					}
					// With no time argument, getFrameAtTime lets the retriever choose a
					// representative frame.
					bitmap = retriever.getFrameAtTime();
				} catch (IllegalArgumentException ex) {
					// Assume this is a corrupt video file
				} catch (RuntimeException ex) {
					// Assume this is a corrupt video file.
				} finally {
					try {
						retriever.release();
					} catch (Exception ex) {
						// Ignore failures while cleaning up.
					}
				}
				Message msg = handler.obtainMessage();
				if (bitmap != null) {
					// OPTIONS_RECYCLE_INPUT frees the full-size frame once the scaled copy is
					// made.
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, width,
							height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					msg.getData().putParcelable("thumbnail", bitmap);
					msg.what = 10;
				} else {
					msg.what = 11;
				}
				// Each message carries its own cell, as several of these threads run at once.
				msg.obj = v;

				handler.sendMessage(msg);

			}
		}).start();

	}

}
