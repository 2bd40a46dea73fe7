/*
 * Edits an existing baby profile or creates a new one from six text fields, a sex choice and a
 * photo. When the intent carries a babymap, the form is filled from it and its ID makes onSave
 * update that record; without a babymap, onSave creates a new record. A photo from the camera
 * (request 1) or the gallery (request 2) is uploaded right away, and only its file name is kept in
 * path, which onSave sends with the rest. Saving runs on a worker thread and answers through
 * saveHandler, which clears isExit and, when the screen was opened with isLog, starts MainActivity
 * with the saved map.
 */
package com.welrinor.babydiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welrinor.util.ChangeSizeUtil;
import com.welrinor.util.IP;
import com.welrinor.util.ImageLoader;
import com.welrinor.util.ImageUtil;
import com.welrinor.util.PostToJson;
import com.welrinor.util.UploadManager;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SetActivity extends Activity {
	/** False once a baby is saved; MainActivity closes when the user left without one. */
	public static boolean isExit;
	/**
	 * FIELDS and ids are parallel arrays: index i in each names the same field, which is used for
	 * the babymap keys, the EditTexts and the server parameters alike, so their order must match.
	 */
	static final String[] FIELDS = { "name", "birthday", "height", "weight", "father", "mother" };
	final int[] ids = { R.id.set_et_name, R.id.set_et_birthday, R.id.set_et_height,
			R.id.set_et_weight, R.id.set_et_father, R.id.set_et_mother };
	EditText[] ets = new EditText[FIELDS.length];
	RadioGroup radioGroup;
	ImageView civ;
	boolean isLog;
	/**
	 * ID is null for a new baby. path is the photo's file name on the server, and imagePath is the
	 * local file that is waiting for upload or was just uploaded.
	 */
	String ID, path = "", imagePath = "";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_baby);
		ChangeSizeUtil.changeView(this, (ViewGroup) findViewById(R.id.setLay));
		// Set to true each time the screen opens; only a successful save sets it to false.
		isExit = true;
		isLog = getIntent().getBooleanExtra("isLog", false);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		civ = (ImageView) findViewById(R.id.civ);
		for (int i = 0; i < ids.length; i++) {
			ets[i] = (EditText) findViewById(ids[i]);
		}
		HashMap<String, String> babymap = (HashMap<String, String>) getIntent()
				.getSerializableExtra("babymap");
		if (babymap != null) {
			ID = babymap.get("ID");
			for (int i = 0; i < FIELDS.length; i++) {
				ets[i].setText(babymap.get(FIELDS[i]));
			}
			// Only the value 女 selects the second button; any other or missing value leaves the
			// group as the layout set it.
			if ("女".equals(babymap.get("sex"))) {
				radioGroup.check(R.id.radiobutton2);
			}
			if (babymap.get("path") != null && babymap.get("path").length() > 0) {
				path = babymap.get("path");
				// Stored photos are fetched by file name under Family/Upload/, the same name that
				// a successful upload puts into path.
				new ImageLoader(this).DisplayImage(IP.IPAdd + "Family/Upload/"
						+ URLEncoder.encode(path), civ, 0);
			}
		}
		civ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SetActivity.this)
						.setItems(new String[] { "拍照", "从相册选择" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											takePhoto();
										} else {
											ImageUtil.getLocalImage(SetActivity.this, 2);
										}
									}
								}).create().show();
			}
		});
	}

	void takePhoto() {
		new File(MainActivity.IMAGE_FOLDER).mkdirs();
		// The file is named after the current time to the second, followed by .jpg, and the server
		// copy later gets the same name.
		imagePath = MainActivity.IMAGE_FOLDER
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The camera writes straight to imagePath, so the result for request 1 uses that field and
		// reads nothing from the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker returns here, so path keeps its earlier value.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 2) {
			try {
				String[] column = { MediaStore.Images.Media.DATA };
				// The gallery returns a content Uri, and its DATA column gives the file path
				// needed for the upload; any failure here ends without an upload.
				Cursor cursor = getContentResolver().query(data.getData(), column, null, null, null);
				cursor.moveToFirst();
				imagePath = cursor.getString(cursor.getColumnIndex(column[0]));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// Both requests reach this point: camera photos with the imagePath set in takePhoto,
		// gallery photos with the path just read.
		File file = new File(imagePath);
		UploadManager.uploadFile(file, IP.IPAdd + "Family/Upload.ashx?filename="
				+ URLEncoder.encode(file.getName()), uploadHandler);
	}

	Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// path changes only after the server confirms the upload, so a failed upload
				// leaves the earlier photo in the record.
				path = new File(imagePath).getName();
				civ.setImageBitmap(BitmapFactory.decodeFile(imagePath));
				Toast.makeText(SetActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SetActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void onSave(View v) {
		// Only the name is required; the other fields are sent as typed, and may be empty.
		if (ets[0].getText().toString().trim().length() == 0) {
			Toast.makeText(this, "宝宝姓名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		final HashMap<String, String> baby = new HashMap<String, String>();
		for (int i = 0; i < FIELDS.length; i++) {
			baby.put(FIELDS[i], ets[i].getText().toString().trim());
		}
		baby.put("sex", radioGroup.getCheckedRadioButtonId() == R.id.radiobutton2 ? "女" : "男");
		baby.put("path", path);
		// Reads the logged-in user from LoginActivity's static field, so this screen expects a
		// login to have happened first.
		baby.put("userid", LoginActivity.user.getID() + "");
		baby.put("Belong", LoginActivity.user.getBeLong());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The copy carries the request-only keys sql and ID, so baby itself keeps just the
				// form data plus the ID that is added below.
				HashMap<String, String> params = new HashMap<String, String>(baby);
				params.put("sql", ID == null ? "1" : "3");
				if (ID != null) {
					params.put("ID", ID);
				}
				boolean ok = false;
				try {
					String str = PostToJson.sendPostRequest(
							getResources().getString(R.string.BabyDiary), params, "UTF-8").trim();
					// A create call answers with the new ID, which is positive on success, and a
					// non-numeric answer throws, leaving ok false; an update call succeeds only on
					// the exact text 更新成功.
					if (ID == null) {
						ok = Integer.parseInt(str) > 0;
						baby.put("ID", str);
					} else {
						ok = str.equals("更新成功");
						baby.put("ID", ID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// baby is sent along even on failure, but saveHandler reads it only on success.
				saveHandler.sendMessage(saveHandler.obtainMessage(ok ? 1 : 0, baby));
			}
		}).start();
	}

	Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(SetActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(SetActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
			isExit = false;
			// MainActivity is started with the saved map only when isLog is set; otherwise the
			// screen simply closes.
			if (isLog) {
				startActivity(new Intent(SetActivity.this, MainActivity.class)
						.putExtra("babymap", (HashMap<String, String>) msg.obj));
			}
			finish();
		}
	};
}
