/*
 * Signs a user in against a remote service and sends them on to the right next screen. onCreate
 * reads saved credentials from the "loginsch" preferences. If both username and password are
 * present it logs in straight away; otherwise it shows the login form, and onLogin checks the
 * input before calling login(). login() runs loginRunnable on a background thread, which sets the
 * static user; isActivate() then checks activation and getbabydataNoThread() loads the first baby
 * record. Each outcome is posted as a message code to handler, which writes preferences and opens
 * MainActivity, SetActivity or ActivateActivity, or reports failure.
 */
package com.welrinor.babydiary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrinor.util.ChangeSizeUtil;
import com.welrinor.util.GetDeviceId;
import com.welrinor.util.PostToJson;
import com.welrinor.util.User;
import com.welrinor.util.Utils;
import com.welrinor.util.Web;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity
{
	TextView tvTip, shiyong_date;
	Button btnLogin, btnReg;
	EditText etUser, etPswd;
	String strUser, strPsd, strBelong;
	SharedPreferences preferences;
	ProgressDialog progressDialog;
	Thread userThread = null;
	public static User user; // 全局用户
	/**
	 * Raw display size in pixels and the display density, all filled in by onCreate.
	 */
	public static double wwidth, hheight;
	public static float density;
	WebView webView = null;
	private long date;
	/**
	 * Start time of the current login attempt; loginRunnable holds its result until at least 3000
	 * ms (success) or 2000 ms (failure) have passed since this moment.
	 */
	long logintime;
	HashMap<String, String> babymap;

	protected static final int PROGRESSDIALOG = 0;
	private SharedPreferences.Editor editor;
	private int youxiaoqi;
	/**
	 * Set to false on auto-login so that login() skips the progress dialog.
	 */
	private boolean isLogin = true;

	/*******************************监测网络是否可用******************************************************************************/
	public boolean isNetworkConnected(Context context)
	{
		// Returns false for a null context or when there is no active network.
		if (context != null)
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null)
			{
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("loginsch", MODE_PRIVATE);
		editor = preferences.edit();
		strBelong = preferences.getString("belong", "0");
		strUser = preferences.getString("username", "");
		strPsd = preferences.getString("password", "");
		userThread = new Thread(null, loginRunnable, "loginThread");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		wwidth = wm.getDefaultDisplay().getWidth();
		hheight = wm.getDefaultDisplay().getHeight();
		Log.i("TAG", "宽：" + wwidth + ",高：" + hheight);
		setContentView(R.layout.load);
		// 第一次登陆二次登陆
		if (strUser.equals("") || strPsd.equals(""))
		{
			setContentView(R.layout.login_baby);
			// Pixel sizes are divided by density to get dp; for example, 1080 px at density 3.0
			// gives 360.
			ChangeSizeUtil.changeViewSize(
					(LinearLayout) findViewById(R.id.login_baby),
					(int)(wwidth/density), (int)(hheight / density));
			etUser = (EditText) findViewById(R.id.user); // 用户名
			etPswd = (EditText) findViewById(R.id.pswd); // 密码
			File dir = new File("/data/data/com.welrinor.babydiary/shared_prefs/");
			if (!dir.exists())
				dir.mkdirs();

			// Only one of the two values can be empty here, so this pre-fills whatever was saved,
			// for example the username after a failed login has cleared only the password.
			etUser.setText(strUser);
			etPswd.setText(strPsd);
		} else
		{
			// 已保存账号密码，自动登录
			isLogin = false;
			// isLogin is cleared before login() so the saved-credential path shows no progress
			// dialog.
			login();
			Log.i("LoginDebug", "strUser==" + strUser);
			logintime = System.currentTimeMillis();
		}
	}

	TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
		}
	};

	/***************************** 忘记密码 ********************************************************/
	public void onReq(View v)
	{
		new AlertDialog.Builder(this).setTitle("提示信息")
				.setMessage("请致电客服:010-00000000")
				.setPositiveButton("返回", null).create().show();
	}

	/***************************** 注册 *********************************/
	public void onReg(View v)
	{
		Intent i = new Intent(this, RegActivity.class);
		startActivity(i);
	}

	/***************************** 点击登陆按钮 ****************************/

	public void onLogin(View v)
	{
		strUser = etUser.getText().toString().trim(); // 登陆用户名
		strPsd = etPswd.getText().toString().trim(); // 登陆密码
		// Empty fields are rejected first; only then is the trimmed username checked as a mobile
		// number with Utils.isMobileNO.
		if (etUser.length() == 0 || etPswd.length() == 0)
		{
			Toast.makeText(this, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!Utils.isMobileNO(strUser))
		{
			Toast.makeText(this, "请输入有效的手机号", Toast.LENGTH_SHORT).show();
		} else
		{
			login();
			logintime = System.currentTimeMillis();
		}

	}

	/**************************** 退出 *****************************************************/
	public void onExit(View v)
	{
		// 退出提示框
		new AlertDialog.Builder(this).setTitle("提示信息")
				.setMessage("确认退出吗?").setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						// 页面返回、跳转
						finish();
					}
				}).setNegativeButton("取消", null).create().show();

	}

	/**
	 * Reports an event on its own thread without waiting for it. The operation text has the app
	 * name appended, and any failure is only printed.
	 */
	public void customService(final String operation)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HashMap<String, String> params = new HashMap<String, String>();

				params.put("sql", 1 + "");
				params.put("imei", GetDeviceId.onlyOne(LoginActivity.this));
				params.put("account", strUser);
				params.put("softwareID", getApplication().getPackageName());
				params.put("operation",
						operation + getResources().getString(R.string.app_name));
				 params.put("Belong", strBelong);
				try
				{
					PostToJson.sendPostRequest(
							getResources().getString(R.string.customService),
							params, "UTF-8");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	protected void login()
	{

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// With no usable network, a toast is shown and message 2 is posted, so this case is
		// handled like a failed login and the saved password is cleared.
		if (info != null && info.isAvailable())
		{
		 // A running attempt is interrupted, and a new Thread is built each time because a Java
		 // Thread can be started only once.
		 if(userThread!=null && userThread.isAlive())
			{
				userThread.interrupt();
			}
			userThread = new Thread(null, loginRunnable, "loginThread");
			try
			{
				userThread.start();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			Toast.makeText(this, "无互联网连接", Toast.LENGTH_SHORT).show();
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
		// showDialog builds the spinner through onCreateDialog with id PROGRESSDIALOG; it is shown
		// only for logins started from the form.
		if (isLogin)
			showDialog(PROGRESSDIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Activity calls this the first time a dialog id is shown; PROGRESSDIALOG gets a
		// cancelable spinner stored in progressDialog so that handler can dismiss it.
		Dialog retDialog = null;
		switch (id)
		{
		case PROGRESSDIALOG:
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setCancelable(true);
			progressDialog.setTitle("正在登录,请稍后...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			retDialog = progressDialog;
			break;
		default:
			retDialog = super.onCreateDialog(id);
			break;
		}
		return retDialog;
	}

	/**
	 * Web.login returns JSON array text. A non-empty array means success, and its first element
	 * becomes the static user; an empty array or any exception posts message 2.
	 */
	private Runnable loginRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				String str = Web.login(strUser, strPsd, getResources()
						.getString(R.string.login));
				JSONArray users = new JSONArray(str);
				if (users.length() != 0)
				{
					user = new User(
							((JSONObject) users.get(0)).getInt("ID"),
							((JSONObject) users.get(0)).getString("UserName"),
							((JSONObject) users.get(0)).getString("PassWord"),
							((JSONObject) users.get(0)).getString("PowerID"),
							((JSONObject) users.get(0)).getString("Belong"));
					long sctime = System.currentTimeMillis();
					// Example: a response that arrives 1200 ms after logintime makes the thread
					// sleep 1800 ms, so the result is never handled sooner than 3000 ms after the
					// start.
					if(sctime-logintime<3000)
					Thread.sleep(3000-(sctime-logintime));
					// isActivate starts its own thread, so this thread ends right after the call.
					isActivate(); // 检查账号是否已激活
				} else
				{
					long sctime = System.currentTimeMillis();
					if(sctime-logintime<2000)
					Thread.sleep(2000-(sctime-logintime));
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			} catch (Exception e)
			{
				// Covers network errors, JSON parsing errors and an interrupted sleep alike by
				// reporting a failed login.
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}

	};

	/**
	 * Created on the main thread, so handleMessage runs there. Codes: 1 is logged in with baby
	 * data, 2 is failure, 3 opens MainActivity, 4 shows a loading spinner, 5 is logged in with no
	 * baby record, and 6 is not activated.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Before acting on any code, the login thread is stopped and the progress spinner is
			// dismissed.
			if (userThread != null)
			{
				userThread.interrupt();
			}
			if (userThread.isInterrupted())
			{
				Log.i("TAG", "userThread线程中断");
			} else
			{
				Log.i("TAG", "userThread线程没有中断");
			}
			if (progressDialog != null
					&& progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			switch (msg.what)
			{
			case 1: /* 进入主界面 */
				/* 登录 */
				Toast.makeText(LoginActivity.this, "登录成功",
						Toast.LENGTH_SHORT).show();
				// Saving username and password here makes the next onCreate log in automatically.
				editor.putString("username", strUser);
				editor.putString("password", strPsd);
				editor.putString("belong", user.getBeLong());
				editor.putString("id", user.getID() + "");
				editor.putString("powerid", user.getPowerId() + "");
				editor.putString("depart", user.getDePart());
				editor.putLong("logindate", System.currentTimeMillis());
				editor.commit();
				// 对话框只创建，不显示
				AlertDialog defineDialog = new AlertDialog.Builder(
						LoginActivity.this)
						.setTitle("提示信息")
						.setMessage("登陆成功")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										if (user.getPowerId().equals("0"))
										{
										}
										// 进入下一activity
										Intent intent = new Intent(
												LoginActivity.this,
												MainActivity.class);
										startActivity(intent);

										// 页面返、跳转
										LoginActivity.this.finish();
									}
								}).create(); // 创建

				// babymap, filled by getbabydataNoThread just before message 1, is passed on as
				// the "babymap" extra.
				startActivity(new Intent(LoginActivity.this,
						MainActivity.class).putExtra("babymap", babymap));
				// Reports the login event in the background, then finishes so that back does not
				// return to the login form.
				customService("登录");
				finish();
				break;
			case 2: /* 登录失败 */
				// Only the password is cleared, so the next launch shows the form with the
				// username already filled in.
				editor = preferences.edit();
				editor.putString("password", "");
				editor.commit();
				AlertDialog deAlertDialog = new AlertDialog.Builder(
						LoginActivity.this)
						.setTitle("提示信息")
						.setMessage("登陆失败")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										// 页面返回、跳转
										LoginActivity.this.finish();
										// 重新进入登录界面
										Intent intent = new Intent(
												LoginActivity.this,
												LoginActivity.class);
										startActivity(intent);
									}
								}).create(); // 创建
				deAlertDialog.show();
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				Intent s = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(s);
				finish();
				break;
			case 4:
				ProgressDialog pd = new ProgressDialog(LoginActivity.this);
				pd.setTitle("请稍后...");
				pd.setMessage("正在加载...");
				pd.show();
				break;
			case 5: // 创建宝宝及信息
				/* 登录 */
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT)
						.show();
				editor.putString("username", strUser);
				editor.putString("password", strPsd);
				editor.putString("belong", user.getBeLong());
				editor.putString("id", user.getID() + "");
				editor.putString("powerid", user.getPowerId() + "");
				editor.putString("depart", user.getDePart());
				editor.putLong("logindate", System.currentTimeMillis());
				editor.commit();
				// No baby record exists yet, so SetActivity opens with isLog set to true.
				startActivity(new Intent(LoginActivity.this,
						SetActivity.class).putExtra("isLog", true));
				finish();
				break;
			case 6: // 进入激活界面
				/* 登录 */
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT)
						.show();
				editor.putString("username", strUser);
				// The password is saved empty on the activation path, so the next launch shows the
				// form instead of logging in automatically.
				editor.putString("password", "");
				editor.putString("belong", user.getBeLong());
				editor.putString("id", user.getID() + "");
				editor.putString("powerid", user.getPowerId() + "");
				editor.putString("depart", user.getDePart());
				editor.putLong("logindate", System.currentTimeMillis());
				editor.commit();
				startActivity(new Intent(LoginActivity.this,
						ActivateActivity.class));
				customService("进入激活");
				finish();
				break;
			default:
				break;
			}
		}
	};

	/***********************************************************************************************************
	* 查询账号是否已激活：已激活则读取宝宝数据，否则进入激活界面
	*/
	public void isActivate()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HashMap<String, String> params = new HashMap<String, String>();
				String path = getResources().getString(R.string.Activate);
				params.put("sql", "2");
				params.put("User", user.getUser());
				params.put("Flag", "1");
				try
				{
					String str = PostToJson.sendPostRequest(path, params,
							"UTF-8");
					JSONArray jarray;

					jarray = new JSONArray(str);
					if (jarray.length() > 0)
					{
						JSONObject jso = jarray.getJSONObject(0);
						getbabydataNoThread();
					} else
					{
						handler.sendEmptyMessage(6);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}).start();

	}

	/**
	 * Makes a network request directly, so it must run off the main thread, as it does when called
	 * from isActivate. It copies eleven fields of the first record into babymap and posts 1; an
	 * empty array posts 5 and an error posts 2.
	 */
	public void getbabydataNoThread()
	{
		try
		{
			Map<String, String> params1 = new HashMap<String, String>();

			params1.put("sql", 2 + "");
			params1.put("userid", user.getID() + "");

			String str = PostToJson.sendPostRequest(
					getResources().getString(R.string.BabyDiary), params1,
					"UTF-8");

			JSONArray jarray = new JSONArray(str);
			if (jarray.length() > 0)
			{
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
				handler.sendEmptyMessage(1);
			} else
			{
				handler.sendEmptyMessage(5);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Does the same as getbabydataNoThread but starts its own thread, so it can be called from the
	 * main thread.
	 */
	public void getbabydata()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Map<String, String> params1 = new HashMap<String, String>();

					params1.put("sql", 2 + "");
					params1.put("userid", user.getID() + "");

					String str = PostToJson.sendPostRequest(
							getResources().getString(R.string.BabyDiary),
							params1, "UTF-8");

					JSONArray jarray = new JSONArray(str);
					if (jarray.length() > 0)
					{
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
						handler.sendEmptyMessage(1);
					} else
					{
						handler.sendEmptyMessage(5);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		System.out.println("onStart()");
		// Cancels the notification whose id is the login_baby layout resource id.
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(R.layout.login_baby);
	}

}
