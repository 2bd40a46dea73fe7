/*
 * Lets the user write a new diary entry, or edit an existing one, with text, a date and attached
 * photos. Photos come from the camera (request 1), the system picker (request 2) or
 * PhotoAlbumActivity through the static selectList (request 3). Each photo is added to pathList
 * for the grid, to updatepathList for the photos added on this screen, and to namearray, the file
 * names joined with SEP. Publishing uploads the local files through UploadManager, whose success
 * message to handlerAdd calls insertData. insertData saves the record through Web on a background
 * thread and posts the outcome to handler, which closes the screen on success.
 */
package com.welrinor.babydiary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrinor.util.IP;
import com.welrinor.util.ImageLoader;
import com.welrinor.util.MyDateSpinner;
import com.welrinor.util.UploadManager;
import com.welrinor.util.Web;
import com.welrinor.xlistview.MyGridView;
import com.why.photoaibum.PhotoAlbumActivity;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddActivity extends Activity {

	/**
	 * Each appended name is followed by this marker, so namearray reads like
	 * "a.jpg_SEPARATOR_b.jpg_SEPARATOR_"; the delete branch removes a name together with its
	 * marker.
	 */
	final 	String SEP="_SEPARATOR_";
	EditText et;
	MyGridView gv;
	LinearLayout addLay;
	TextView tv;
	/**
	 * Every image shown in the grid: server file names from the entry being edited, and local
	 * paths added here. The grid index is an index into this list.
	 */
	public   List<String> pathList ;
	/**
	 * Only the images added on this screen; in edit mode just these are uploaded, because the
	 * existing names are not local files.
	 */
	public   List<String> updatepathList ;
	
	TextView addtv;
	String imagePath;
	ImageView iv;
	ImageLoader imageLoader;
	MyDateSpinner dateSpinner;
	Boolean isUpdate=false;
	/**
	 * Non-empty means there is at least one local image to upload; onPublish uses this to choose
	 * between uploading and saving directly.
	 */
	String imgName="";
	/**
	 * Opened by a tap on iv; holds a server URL in edit mode or the last local image path.
	 */
	String lookpath;
	String ID;
	/**
	 * The joined name string that insertData sends as the entry's images.
	 */
	String namearray="";
	/**
	 * Camera output folder on external storage; onPhoto creates it when it does not exist.
	 */
	public static final String IMAGE_FOLDER = Environment.getExternalStorageDirectory().getPath()+"/宝贝印迹图片/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addlayout);
		imageLoader=new ImageLoader(this);
		pathList=new ArrayList<String>();
		updatepathList=new ArrayList<String>();
		gv=(MyGridView) findViewById(R.id.imgGv);
		et=(EditText) findViewById(R.id.add_et);
		dateSpinner=(MyDateSpinner) findViewById(R.id.add_tv);
		iv=(ImageView) findViewById(R.id.iv);
		iv.setVisibility(View.GONE);
		addtv=(TextView) findViewById(R.id.addtv);
		addLay=(LinearLayout) findViewById(R.id.addLay);
		
		// Any extras switch the screen to edit mode. "path" must be present because equals is
		// called on it.
		if (getIntent().getExtras()!=null) {
			isUpdate=true;
			ID = getIntent().getExtras().getString("id");
			et.setText(getIntent().getExtras().getString("contents"));
		
			if(!getIntent().getExtras().getString("path").equals("")){
				String paths =getIntent().getExtras().getString("path");
				namearray=paths;
				// The whole joined string, separators included, is URL-encoded here.
				lookpath="http://203.0.113.10:8001/Family/Upload/"+URLEncoder.encode(paths);
				// For example "a.jpg_SEPARATOR_b.jpg_SEPARATOR_" gives ["a.jpg", "b.jpg"], because
				// String.split drops trailing empty strings.
				String[] strs=paths.split(SEP);
				List<String> list=new ArrayList<String>();
				for (int i = 0; i < strs.length; i++) {
					list.add(strs[i]);
					Log.i("Moyus", "strs[i]========="+strs[i]);
				}
				addLay.setVisibility(View.VISIBLE);
				// The grid adapter and the delete branch now share this list, so removals by
				// position stay in step with what is shown.
				pathList=list;
				gv.setAdapter(new ImgAdapter(this,list ));
			}
			dateSpinner.setText(AddActivity.this, getIntent().getExtras().getString("times"));
		}
		
		// Taps on grid images only do something in edit mode; for a new entry the listener ignores
		// them.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg2) {
				if(isUpdate){
					AlertDialog al =new AlertDialog.Builder(AddActivity.this)
					.setItems(new String[]{"查看图片","删除图片"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which==0){
								String name=pathList.get(position);
								String urlstr=URLEncoder.encode(name);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri uri = Uri.parse("http://203.0.113.10:8001/Family/Upload/"+urlstr);
								intent.setDataAndType(uri, "image/*"); 
								startActivity(intent);
							}else{
								// The name is removed from namearray, and a photo added on this
								// screen from the uploads, before the list entry, because the
								// position is still needed to look it up.
								namearray=namearray.replace(new File(pathList.get(position)).getName()+SEP, "");
								updatepathList.remove(pathList.get(position));
								pathList.remove(position);
								// With no photo of this screen left, publishing uploads nothing.
								if(updatepathList.isEmpty()){
									imgName="";
								}
								gv.setAdapter(new ImgAdapter(AddActivity.this,pathList ));
							}
						}
					}).create();
					al.show();
				}
				
			}
		});
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(lookpath); 
				intent.setDataAndType(uri, "image/*"); 
				startActivity(intent);
			}
		});
	}
	/**
	 * Adds one image: its name goes into namearray and its path into both lists, and the grid is
	 * rebuilt from pathList.
	 */
	public void addBmp(Bitmap imgIcon,String lookpath,String imgname){
		namearray+=(imgname+SEP);
		Log.i("Moyu", "namearray==========="+namearray);
		addLay.setVisibility(View.VISIBLE);
		pathList.add(lookpath);
		updatepathList.add(lookpath);
	    gv.setAdapter(new ImgAdapter(AddActivity.this,pathList ));
	}
	
	/**
	 * Adds each path's file name to namearray. imgName ends up as the last file's name, so a
	 * non-empty list turns on uploading in onPublish.
	 */
	public void setGv(List<String> list ){
		Log.i("Moyu", "namearray==========="+namearray);
		for (int i = 0; i < list.size(); i++) {
			imgName=new File(list.get(i)).getName();
			namearray+=(imgName+SEP);
		}
		addLay.setVisibility(View.VISIBLE);
		pathList.addAll(list);
		updatepathList.addAll(list);
	    gv.setAdapter(new ImgAdapter(AddActivity.this,pathList ));
	}
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera writes to imagePath, which onPhoto sets before launching it; imgName becomes
		// non-empty here. A cancelled camera wrote nothing and adds nothing.
		if (requestCode == 1 && resultCode == RESULT_OK) {//照相
			 Bitmap bm = BitmapFactory.decodeFile(imagePath);
			 imgName=new File(imagePath).getName();
			 Bitmap imgIcon=ThumbnailUtils.extractThumbnail(bm, 150, 120);
			 lookpath=imagePath;
			 addBmp(imgIcon,lookpath,imgName);
		}else if(requestCode==2){//选择照片
			// Reads the file path from the MediaStore DATA column of the returned Uri. A cancelled
			// picker returns null data; the exception is caught and nothing is added.
			try{
                   Uri selectedImage = data.getData();
                   String[] filePathColumn = { MediaStore.Images.Media.DATA };
                   Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                   cursor.moveToFirst();
                   int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                   String picturePath = cursor.getString(columnIndex);
                   imagePath=picturePath;
                   imgName=new File(imagePath).getName();
                   cursor.close();
                   Bitmap bm = BitmapFactory.decodeFile(picturePath);
                   Bitmap imgIcon=ThumbnailUtils.extractThumbnail(bm, 150, 120);
                   lookpath=imagePath;
       			addBmp(imgIcon,lookpath,imgName);
        	}catch (Exception e) {
        		e.printStackTrace();
	        }
		}else if (requestCode==3) {
			// PhotoAlbumActivity fills the static selectList. It is cleared after setGv copies it,
			// so a later return here does not add the same photos again.
			if(selectList!=null){
				setGv(selectList);
				selectList.clear();
			}
		}
	}
	/**
	 * Shared with PhotoAlbumActivity, which stores the chosen paths here before this screen gets
	 * result code 3.
	 */
	public static List<String> selectList;
	
	public void onPhoto(View v) {//相机
		AlertDialog al =new AlertDialog.Builder(AddActivity.this)
		.setItems(new String[]{"拍照","从相册选择"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					Intent intent=new Intent();
			       	// The name has one-second resolution, so photos taken within the same second
			       	// get the same file name.
			       	String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			        intent.setAction("android.media.action.IMAGE_CAPTURE");
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        imagePath=IMAGE_FOLDER+name+".jpg";
			        File f=new File(IMAGE_FOLDER);
			        if(!f.exists()){
			        	f.mkdirs();
			        }
					File file = new File(imagePath);
			        Uri uri = Uri.fromFile(file) ;
			        // The camera writes the full image to this file instead of returning a
			        // thumbnail, and onActivityResult later decodes it from imagePath.
			        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 1);
				}else{
					startActivityForResult(new Intent(AddActivity.this, PhotoAlbumActivity.class), 3);
				}
			}
		}).create();
		al.show();
	}
	public void onChoose(View v) {//选择照片
		getLocalImage(2);
	}
	
	/**
	 * Tries ACTION_PICK on external images first; if starting it throws, it falls back to
	 * ACTION_GET_CONTENT, and a second failure is ignored.
	 */
	private void getLocalImage(int reqCode) {
		Intent intent = null;
		try {
			intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, reqCode);
		} catch (Exception e) {
			try {
				intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, reqCode);
			} catch (Exception e1) {
			}
		}
	}
	
	/**
	 * Empty text only shows a toast. Otherwise each local image is uploaded, or, when there is
	 * none, the record is saved at once.
	 */
	public void onPublish(View v) {
		if(et.getText().toString().equals("")){
			Toast.makeText(this, "内容不可为空", Toast.LENGTH_LONG).show();
		}else{
			if (!(imgName.equals(""))) {
				boolean flag=false;
				// A new entry uploads everything in the grid, while an edit uploads only the
				// photos added on this screen.
				List<String> list=pathList;
				  if(isUpdate){
					  list=updatepathList;
				  }
				for (int i = 0; i < list.size(); i++) {
					// flag is true only for the last file passed to uploadMore; with three files
					// the calls get false, false, true.
					if(i==list.size()-1){
						flag=true;
					}
					File file = new File(list.get(i));
					// Called once for each file; showDialog cancels the previous dialog, so only
					// one stays on screen.
					showDialog();
					UploadManager.uploadMore(
							file,
							IP.IPAdd + "Family/Upload.ashx" + "?filename=" +
									URLEncoder.encode(file.getName()), handlerAdd,flag,1);
				}
			}else{
				insertData();
			}
		}
	}
	/**
	 * Upload results: what 0 reports failure and closes the dialog, and what 1 reports success and
	 * goes on to save the record.
	 */
	Handler handlerAdd=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Toast.makeText(AddActivity.this, "图片上传失败", 2).show();
				dismissDialog();
				break;
			case 1:
				Toast.makeText(AddActivity.this, "图片上传成功", 2).show();
				insertData();
				break;
			}
		};
	};
	
	/**
	 * The saved time is the spinner's date text plus the current time of day, for example date
	 * text followed by " 14:05:09". An update succeeds only when the reply equals the exact
	 * success string. An insert succeeds when the reply parses to an integer above zero; a reply
	 * that is not a number throws, which is caught and sent as what 2.
	 */
	public void insertData ()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg=new Message();
				msg.what=1;
				SimpleDateFormat sDateFormat   =   new   SimpleDateFormat("HH:mm:ss");       
				String   date   =   sDateFormat.format(new java.util.Date());  
				try {
					if(isUpdate){
						String result=Web.updateTimeShaft(ID, LoginActivity.user.getBeLong(),"", et.getText().toString(),dateSpinner.getText().toString()+" "+date, LoginActivity.user.getID()+"",
								"1", namearray,"", getResources().getString(R.string.timeshaft)); 
						Log.i("TAG", "更新返回值="+result);
						if(result.equals("更新成功")){
							msg.obj="更新成功";
						}else{
							msg.obj="更新失败";
							msg.what=2;
						}
					}else{
						String result=Web.insertTimeShaft(LoginActivity.user.getBeLong(),"", et.getText().toString(), dateSpinner.getText().toString()+" "+date, LoginActivity.user.getID()+"", 
								"1", namearray,"",  getResources().getString(R.string.timeshaft)); 
						Log.i("TAG", "添加返回值="+result);
						if(Integer.parseInt(result) >0){
							msg.obj="添加成功";
						}else{
							msg.obj="添加失败";
							msg.what=2;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj="操作失败";
					msg.what=2;
				}
				// The result goes through handler because the network call runs off the main
				// thread and the UI may only be changed on it.
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * Always closes the progress dialog first. Success clears the text and finishes the screen;
	 * failure leaves it open with its content so the user can try again.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissDialog();
			switch (msg.what) {
			case 1:
				et.setText("");
				Toast.makeText(AddActivity.this, "操作成功", Toast.LENGTH_LONG).show();
				finish();
				break;
			case 2:
				Toast.makeText(AddActivity.this, "操作失败", Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(AddActivity.this, "修改成功", Toast.LENGTH_LONG).show();
				finish();
				break;
			}
		};
	};
	/**
	 * Each path is first decoded as a local file; when that gives null, it is treated as a server
	 * file name and loaded through imageLoader.
	 */
	public class ImgAdapter extends BaseAdapter{
		LayoutInflater inflater ;
		List<String> list;
		Context c;
		
		
		public ImgAdapter(Context c,List<String> list) {
			inflater=LayoutInflater.from(c);
			this.list=list;
			this.c=c;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("Moyus", "jj---------------"+position);
			   ViewHolder holder;  
				if(convertView == null){  
					convertView = inflater.inflate(R.layout.img_item, null);  
		                holder=new ViewHolder();  
		                holder.iv = (ImageView) convertView.findViewById(R.id.img_iv);  
		                convertView.setTag(holder);  
		            }else{  
		                holder=(ViewHolder) convertView.getTag();  
		            } 
			  // Decodes the full-size file each time a row is bound, before the 120x150 thumbnail
			  // is made from it.
			  Bitmap bm = BitmapFactory.decodeFile(list.get(position));
			  Bitmap imgIcon=ThumbnailUtils.extractThumbnail(bm, 120, 150);
			  // Not a local file: load it from the server
			  if(bm==null){
				  String name=list.get(position); 
				  imageLoader.DisplayImage("http://203.0.113.10:8001/Family/Upload/"+URLEncoder.encode(name), holder.iv, 0);
			  }else{
				  holder.iv.setImageBitmap(imgIcon);
			  }
			return convertView;
		}
		
		
		
	}

	
	class ViewHolder {
		TextView title, content,time;
		ImageView iv;
		ImageLoader imageLoader;
    }
	ProgressDialog proDialog=null;
	public void dismissDialog(){
		if(proDialog!=null&&proDialog.isShowing()){
			proDialog.dismiss();
		}
	}
	/**
	 * Replaces any existing dialog with a new one, so repeated calls do not stack several dialogs.
	 */
	public void showDialog(){
		if(proDialog!=null){
			proDialog.cancel();
			proDialog=null;
		}
		proDialog=new ProgressDialog(this);
		proDialog.setMessage("数据处理中。。。");
		proDialog.show();
		proDialog.setCancelable(true);
	}
}
