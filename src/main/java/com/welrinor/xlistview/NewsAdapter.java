/*
 * Binds a list of News entries to timeline rows, each showing the entry's date, a year header when
 * the year differs from the row before, its text, and its images. getView reuses rows through a
 * Holder kept in the view's tag. ImgAdapter fills each row's grid with one cell per image name
 * split from the entry's paths. A cell shows a local file when one decodes and otherwise loads the
 * image from the upload server by its URL-encoded name.
 */
package com.welrinor.xlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrinor.babydiary.R;
import com.welrinor.util.ChangeSizeUtil;
import com.welrinor.util.IP;
import com.welrinor.util.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 新闻信息适配器
 */
public class NewsAdapter extends BaseAdapter {

	private List<News> sNewsList; // 数据集
	private LayoutInflater mInflater;
	private Context sContext; // 上下文
	/**
	 * Year of the row above the last row bound. It is shared across getView calls and is not reset
	 * for row 0.
	 */
	private String previousYear="";


	/**
	 * 构造函数
	 * 
	 * @param mContext
	 * @param newsList
	 */
	public NewsAdapter(Context mContext, List<News> newsList) {
		super();
		this.sNewsList = newsList;
		this.sContext = mContext;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return sNewsList.size();
	}

	@Override
	public Object getItem(int position) {
		return sNewsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.list_item_ts, null);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_time);
			holder.year = (TextView) convertView.findViewById(R.id.year);
			holder.time = (TextView) convertView.findViewById(R.id.tv_times);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.imgiv = (ImageView) convertView.findViewById(R.id.item_iv);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.gv = (MyGridView) convertView.findViewById(R.id.gv_ts);
			// Each newly inflated row gets its own ImageLoader, and reused rows keep it through
			// the holder.
			holder.imageLoader = new ImageLoader(sContext);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		News news = sNewsList.get(position);
		String times= news.getTimes();
		String paths=news.getPaths();
		String newtimes=news.getTimes();
		// A time with no space, or fewer than four characters before it, throws here. The catch
		// below then returns the row with only the values set so far.
		try {
		// Keeps the date part before the first space, and its first four characters are taken as
		// the year.
		times=times.substring(0, times.indexOf(" "));
		String year=times.substring(0, 4);
		if(position==0){
			holder.year.setText(year+"年");
		}else{
		// The row above decides the header: a year equal to this row's hides it, a different one
		// shows it.
		String times2=sNewsList.get(position-1).getTimes();
		times2 = times2.substring(0, times2.indexOf(" "));
		previousYear=times2.substring(0, 4);
		holder.year.setVisibility(View.GONE);
		}
		// For row 0, previousYear still holds a year from an earlier call, so the block below forces
		// the header visible.
		if(previousYear.equals(year)){
			holder.year.setVisibility(View.GONE);
		}else{
			holder.year.setText(year+"年");
			holder.year.setVisibility(View.VISIBLE);
		}
		if(position==0){
			holder.year.setText(year+"年");
			holder.year.setVisibility(View.VISIBLE);
		}
		// Drops the year and the character after it, so a date such as yyyy-MM-dd shows as MM-dd.
		times=times.substring(5, times.length());
		holder.tv.setText(times);
		
		
		//加载网络图片
		if(!paths.equals("")){
			String SEP = "_SEPARATOR_";
			// Image names are joined by _SEPARATOR_; split takes a regex, but this separator has
			// no special characters.
			String[] strs = paths.split(SEP);
			List<String> imgs = new ArrayList<String>();
			for (int i = 0; i < strs.length; i++) {
				imgs.add(strs[i]);
				Log.i("Asters", "strs[i]=========" + strs[i]);
			}
			 holder.gv.setAdapter(new ImgAdapter(sContext, imgs));
		     // With the grid disabled and unfocusable, it does not respond to clicks or take focus
		     // from the row.
		     holder.gv.setEnabled(false);
		     holder.gv.setFocusable(false);
			// The row's thumbnail is the entry's first image.
			String urlpaths=IP.IPAdd + "Family/Upload/" + URLEncoder.encode(strs[0]);
			holder.iv.setBackgroundResource(R.drawable.yuan);
			holder.imageLoader.DisplayImage(urlpaths, holder.imgiv, R.drawable.signin_local_gallry);
		}else{
			
			// A reused row may still hold an earlier entry's images, so rows without images clear
			// the thumbnail and the grid.
			holder.imgiv.setImageBitmap(null);
			holder.iv.setBackgroundResource(R.drawable.yuanpen);
			holder.gv.setAdapter(null);
		}
		
		holder.time.setText(newtimes);
		holder.content.setText(news.getContents());
		ChangeSizeUtil.changeView(sContext, (ViewGroup) convertView);
		ChangeSizeUtil.changeLittleSize(sContext,holder.time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	// 缓存类
	private class Holder {
		public TextView tv;
		public TextView year;
		public TextView time;
		  public TextView content;
		public ImageView iv;
		public ImageView imgiv;
		public MyGridView gv;
		public ImageLoader imageLoader;
	}
	
	public class ImgAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<String> list;
		Context c;
		public ImgAdapter(Context context,List<String> list){
			inflater=LayoutInflater.from(context);
			this.list=list;
			c=context;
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
			Holder holder = null;
			Log.i("Asters", "jj---------------" + position);
			if (convertView==null) {
				convertView=inflater.inflate(R.layout.img_item, null);
				 // ImgAdapter reuses the outer Holder class and fills only its iv and imageLoader.
				 holder=new Holder();
				 holder.iv = (ImageView)convertView.findViewById(R.id.img_iv);
				 holder.imageLoader = new ImageLoader(sContext);
				convertView.setTag(holder);
			}else {
				holder=(Holder)convertView.getTag();
			}
			// When the name decodes as a local file, the cell shows a 120x150 thumbnail. When
			// decodeFile returns null, the image is fetched from the server with 0 passed as the
			// placeholder.
			Bitmap bm=BitmapFactory.decodeFile(list.get(position));
			Bitmap imgIcon = ThumbnailUtils.extractThumbnail(bm, 120, 150);
			if(bm==null) {
				String name=list.get(position);
				holder.imageLoader.DisplayImage("http://203.0.113.10:8001/Family/Upload/"+URLEncoder.encode(name), holder.iv, 0);
			}else{
				holder.iv.setImageBitmap(imgIcon);
			}
			return convertView;
		}
		
	}
}
