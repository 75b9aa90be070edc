/*
 * Shows the device's external images grouped by folder and returns the paths the user selected.
 * onCreate queries the media store newest first and builds one UploadBatch per bucket into the
 * static bucketMap and folders. The list adapter then draws each folder with its cover and image
 * count. Tapping a folder opens SelectPhotoActivity for that bucket with request code 1. When it
 * comes back with RESULT_OK, the OK button is clicked in code, which collects the selected flags
 * held on the shared UploadItem objects into a JSON array of paths and hands that back as the
 * result.
 */
package com.solvelio.Activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelio.R;
import com.solvelio.b.UploadBatch;
import com.solvelio.b.UploadItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;

public class SelectPhotoFolderActivity extends Activity  implements View.OnClickListener{
	
	private Button okButton;
	
	private ListView listView;
	private FinalBitmap bitmapLoader;
	
	
	/**
	 * Read from the maxNum extra in onCreate; in this file it is used only as the second number of
	 * the OK button's 完成(n/max) label.
	 */
	public static int maxCount;
	/**
	 * Keyed by bucket id, each entry is the same UploadBatch object that folders holds, so a
	 * lookup during the cursor scan adds to the listed folder; onCreate replaces both collections
	 * with new empty ones each time.
	 */
	public static Map<String, UploadBatch> bucketMap;
	/**
	 * Buckets appear in the order their first image came from the cursor, so with the DATE_TAKEN
	 * DESC sort the folder holding the newest photo sits at position 0.
	 */
	public static List<UploadBatch> folders;
	
	/**
	 * Counts items whose selected flag is set across all folders; returns 0 before onCreate has
	 * filled folders.
	 */
	public static int countSelected(){
		int count = 0;
		if(folders != null){
			for(UploadBatch b : folders){
				for(UploadItem item : b.items){
					if(item.selected)
						count++;
				}
			}
		}
		return count;
	}
	
	@Override
	public void onClick(View v) {
		// The back icon's branch is empty, so it falls through to finish() without setting a
		// result; any other view id returns without finishing.
		if(v.getId() ==	R.id.ivBack){
		}else if(v.getId() ==	R.id.btnOK){
			// An empty pick shows a toast and keeps the screen open instead of returning an empty
			// array.
			if(countSelected() <= 0){
				Toast.makeText(this, "至少要选中一张！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Paths are gathered folder by folder in list order, and within a folder in cursor
			// order; two picked images give a two-element JSON array string under
			// SelectPhotoFolderResultKey.
			JSONArray array = new JSONArray();
			for(UploadBatch b : folders){
				for(UploadItem item : b.items){
					if(item.selected)
						array.put(item.path);
				}
			}
			Intent intent = new Intent();
			intent.putExtra("SelectPhotoFolderResultKey", array.toString());
			setResult(RESULT_OK, intent);
		}else{
			return;
		}
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("SelectPhotoFolderActivity", "SelectPhotoFolderActivity onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
		// The photo picker finished with a selection: return it right away
		if (resultCode == RESULT_OK && requestCode == 1) {
			// performClick runs the btnOK branch of onClick, so the empty-selection toast and the
			// result building apply here too.
			okButton.performClick();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photos_folder);
		
		// The extras bundle must exist; a missing maxNum key yields 0 from getInt.
		maxCount = getIntent().getExtras().getInt("maxNum");
		bucketMap = new HashMap<String, UploadBatch>();
		folders = new ArrayList<UploadBatch>();
		
		bitmapLoader = FinalBitmap.create(this);
		
		listView = (ListView)findViewById(R.id.listview);
		okButton = ((Button)findViewById(R.id.btnOK));

		findViewById(R.id.ivBack).setOnClickListener(this);
		okButton.setOnClickListener(this);
		
		
		{
			String[] projection = {Media._ID, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA,Media.DATE_TAKEN,Media.DATA};  
			String selection="";  
			String selectionArgs[]=null;  
			// Newest first, which sets both the folder order and each folder's cover.
			String sortOrder = Media.DATE_TAKEN+" DESC";
			
			Cursor cursor = Media.query(getContentResolver(),Media.EXTERNAL_CONTENT_URI,  
	            projection, selection, selectionArgs, sortOrder);  
			if(cursor != null){
				// With no rows, isAfterLast is already true after moveToFirst, so the loop is
				// skipped and folders stays empty.
				cursor.moveToFirst();  
        		while(cursor.isAfterLast() == false){  
        			 UploadItem photo = new UploadItem();
        			 photo.id = cursor.getString(cursor.getColumnIndex(Media._ID));
        			 photo.bucketId = cursor.getString(cursor.getColumnIndex(Media.BUCKET_ID));
        			 photo.bucketName = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
        			 photo.path = cursor.getString(cursor.getColumnIndex(Media.DATA));
        			 photo.dateTaken = cursor.getString(cursor.getColumnIndex(Media.DATE_TAKEN));
        			 // thumbPath holds the DATA column, the file path; the folder list loads its
        			 // cover from this field.
        			 photo.thumbPath = cursor.getString(cursor.getColumnIndex(Media.DATA));
        			
        			 // Group images by bucket; the first image of a bucket is its cover
        			 UploadBatch b = bucketMap.get(photo.bucketId);
        			 // Only the first row seen for a bucket creates its batch, so coverPath is
        			 // that bucket's most recent image by DATE_TAKEN.
        			 if(b == null){
        				 b = new UploadBatch();
        				 b.bucketId = photo.bucketId;
        				 b.bucketName = photo.bucketName;
        				 b.coverPath = photo.thumbPath;
        				 bucketMap.put(photo.bucketId, b);
        				 folders.add(b);
        			 }
        			 b.items.add(photo);
        			 
        			 cursor.moveToNext();  
        		}  
        		cursor.close();
			}
		}
		
		// The adapter reads folders directly, so it is set only after the cursor loop has filled
		// the list.
		listView.setAdapter(new FolderAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// position indexes folders directly because the adapter's rows are one-to-one with
				// that list.
				UploadBatch b = folders.get(position);
				Intent intentNext = new Intent(SelectPhotoFolderActivity.this, SelectPhotoActivity.class);
				intentNext.putExtra("BUCKET_ID", b.bucketId);
				startActivityForResult(intentNext, 1);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recounted on every resume, so the label picks up selection changes made while another
		// screen was in front; for example, 3 picked with maxNum 9 shows 完成(3/9).
		okButton.setText("完成(" + countSelected() + "/" + maxCount +")");
	}
	
	
	
	
	/**
	 * Rows map one-to-one to folders; getItemId returns 0 for every row.
	 */
	private class FolderAdapter extends BaseAdapter {
		
		public UploadBatch getFolder(int position) {
			return folders.get(position);
		}
		
		@Override
		public int getCount() {
			return folders.size();
		}
		@Override
		public Object getItem(int position) {
			return getFolder(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderItemHolder holder = null;
			// Recycled rows reuse the holder stored in the view's tag, which skips the inflate and
			// findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectPhotoFolderActivity.this).inflate(
						R.layout.list_select_photo_folder_item, null);
				
				holder = new FolderItemHolder();
				holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
				holder.nameView =  (TextView)convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (FolderItemHolder)convertView.getTag();
			}
			
			UploadBatch b = getFolder(position);
			
			// FinalBitmap loads the cover from its file path into the row's ImageView, so a
			// recycled row is pointed at the new folder's cover.
			bitmapLoader.display(holder.imageView, b.coverPath);
			// For a bucket named Camera holding 12 images the label reads Camera(共12张).
			holder.nameView.setText(b.bucketName + "(共"+ b.items.size() +"张)");
			
			
			return convertView;

		}
	}
	
	
	/**
	 * Caches the two child views of a folder row.
	 */
	private class FolderItemHolder {
		ImageView imageView;
		TextView nameView;
	}
	
	

}
