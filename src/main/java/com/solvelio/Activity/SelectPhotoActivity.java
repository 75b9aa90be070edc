/*
 * Shows the photos of one album folder in a grid and lets the user tick them up to a shared limit.
 * The folder, the limit and the running count come from static members of
 * SelectPhotoFolderActivity. Ticks are kept on the shared UploadItem objects, so selections
 * persist across folders and reach the caller without result data. Taps are routed through onClick
 * by view id, and the tapped item is read from the view's tag.
 */
package com.solvelio.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelio.R;
import com.solvelio.b.UploadBatch;
import com.solvelio.b.UploadItem;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class SelectPhotoActivity extends Activity implements View.OnClickListener {
    private TextView titleView;
    private GridView gridView;
    private Button okButton;
    private List<UploadItem> photos;
    private PhotoGridAdapter adapter;

    private  FinalBitmap imageLoader;
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            finish();
        }else if(v.getId() == R.id.lyCheck){
            // 点击功能
            UploadItem photoItem = (UploadItem)v.getTag();
            // The counter text is built after the flag changes, so it shows the new total: with 3
            // of 9 ticked, unticking shows 完成(2/9).
            if(photoItem.selected){
                // 取消选择
                photoItem.selected = false;
                okButton.setText("完成(" + SelectPhotoFolderActivity.countSelected() + "/" + SelectPhotoFolderActivity.maxCount + ")");
                adapter.notifyDataSetChanged();
            }else {
                // A new tick is allowed only below maxCount. With maxCount 9 and nine ticked, a
                // tenth tap shows the limit toast and changes nothing.
                if(SelectPhotoFolderActivity.countSelected() < SelectPhotoFolderActivity.maxCount){
                    photoItem.selected = true;
                    okButton.setText("完成(" + SelectPhotoFolderActivity.countSelected() + "/" + SelectPhotoFolderActivity.maxCount + ")");
                    adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this,"选中图片不能超过"+SelectPhotoFolderActivity.maxCount+"张！",Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == R.id.btnOK) {
            // 点击功能
            if(SelectPhotoFolderActivity.countSelected()>0) {
                // RESULT_OK carries no data; the caller reads the ticked items from the shared
                // state.
                setResult(Activity.RESULT_OK);
                finish();
            }else{
                Toast.makeText(this, "至少要选中一张！", Toast.LENGTH_SHORT).show();
            }
        }else if(v.getId() == R.id.imageView){
            UploadItem photoItem = (UploadItem)v.getTag();
            // The single path goes in as a one-entry list for PhotoBrowserActivity, which opens at
            // index 0.
            Intent intent =new Intent(this, PhotoBrowserActivity.class);
            intent.putExtra("defaultIndex",0);
            intent.putExtra("imgUrlStrArr",photoItem.path);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photos);
        imageLoader = FinalBitmap.create(this);
        titleView = (TextView) findViewById(R.id.tvTitle);
        gridView = (GridView) findViewById(R.id.gridView);
        okButton = (Button) findViewById(R.id.btnOK);
        findViewById(R.id.ivBack).setOnClickListener(this);
        okButton.setOnClickListener(this);

        Bundle b = getIntent().getExtras();
        String bucketId = b.getString("BUCKET_ID");
        UploadBatch batch = SelectPhotoFolderActivity.bucketMap.get(bucketId);
        // photos refers to the batch's own item list, so ticks set here change that batch.
        photos = batch.items;
        titleView.setText(batch.bucketName);
        adapter = new PhotoGridAdapter();
        gridView.setAdapter(adapter);
        okButton.setText("完成(" + SelectPhotoFolderActivity.countSelected() + "/" + SelectPhotoFolderActivity.maxCount + ")");
    }

    private class PhotoGridAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return photos.size();
        }

        public UploadItem getPhoto(int position){
            return photos.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getPhoto(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(SelectPhotoActivity.this).inflate(R.layout.grid_select_photo_item,null);
                holder = new GridItemHolder();
                holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
                holder.checkLayout =(RelativeLayout)convertView.findViewById(R.id.lyCheck);
                holder.checkIcon = (ImageView)convertView.findViewById(R.id.ivCheck);
                holder.imageView.setOnClickListener(SelectPhotoActivity.this);
                holder.checkLayout.setOnClickListener(SelectPhotoActivity.this);
                convertView.setTag(holder);
            }else{
                holder = (GridItemHolder)convertView.getTag();
            }
            UploadItem photoItem = getPhoto(position);
            imageLoader.display(holder.imageView,photoItem.thumbPath);
            holder.imageView.setTag(photoItem);
            holder.checkLayout.setTag(photoItem);
            if(photoItem.selected){
                holder.checkIcon.setImageResource(R.drawable.plugin_uex_image_albumset_selected);
            } else {
                holder.checkIcon.setImageResource(R.drawable.plugin_uex_image_albumset_preselected);
            }
            return convertView;
        }
    }

    private class GridItemHolder {
        ImageView imageView;
        RelativeLayout checkLayout;
        ImageView checkIcon;
    }
}
