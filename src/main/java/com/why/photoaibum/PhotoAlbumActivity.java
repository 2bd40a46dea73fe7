/*
 * Lists every image path the media store returns, newest modification first, in a grid of
 * thumbnails with check boxes. Tapping a cell toggles its path in selected and redraws the grid so
 * the boxes follow. onSure copies selected into the static AddActivity.selectList and finishes
 * with RESULT_OK, so the caller reads that list once the result arrives.
 */
package com.why.photoaibum;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.welrinor.babydiary.AddActivity;
import com.welrinor.babydiary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's pictures, newest first; the user ticks several and confirms. Their paths are
 * handed back in AddActivity.selectList with RESULT_OK.
 */
public class PhotoAlbumActivity extends Activity {
	/**
	 * Filled once in onCreate and only read afterwards; grid positions index straight into it.
	 */
	final List<String> paths = new ArrayList<String>();
	/**
	 * Paths in tap order; a path appears here at most once, since a tap either removes it or adds
	 * it.
	 */
	final List<String> selected = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum_gridview);
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor leaves paths empty and the grid blank.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		GridView gv = (GridView) findViewById(R.id.photo_gridview);
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return paths.size();
			}

			@Override
			public Object getItem(int position) {
				return paths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.photoalbum_gridview_item, null);
				}
				String path = paths.get(position);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				// The first decode read only the size. The factor is the long side divided by 150,
				// floored, so the decoded long side stays at or above 150 px: 4000×3000 gives 26.
				// Images under 150 px, or ones whose size could not be read (-1), give 0 and fall
				// back to 1.
				options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 150);
				options.inJustDecodeBounds = false;
				((ImageView) convertView.findViewById(R.id.photo_img_view))
						.setImageBitmap(BitmapFactory.decodeFile(path, options));
				((CheckBox) convertView.findViewById(R.id.photo_select))
						.setChecked(selected.contains(path));
				return convertView;
			}
		};
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				// remove returns false when the path was not selected, so the first tap adds it
				// and a second tap drops it.
				if (!selected.remove(path)) {
					selected.add(path);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void onSure(View v) {
		// A copy, so later taps on this screen cannot change what the caller received.
		AddActivity.selectList = new ArrayList<String>(selected);
		setResult(RESULT_OK);
		finish();
	}
}
