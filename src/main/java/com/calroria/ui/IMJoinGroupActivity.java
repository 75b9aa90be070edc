/*
 * Shows a group fetched by its groupId extra and lets the user join it. loadGroupInfo fetches the
 * group on a worker thread behind a cancelable progress dialog, then on the UI thread fills in the
 * name and description and wires up the button. Groups needing approval show the reason field and
 * send an application; others are joined directly. A failed load offers a retry, which reruns
 * loadGroupInfo, or an exit. A successful direct join sends a local action_group_changed
 * broadcast, opens the group info screen and finishes.
 */
package com.calroria.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.exceptions.HyphenateException;
import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.GroupInfo;

public class IMJoinGroupActivity extends IMBaseActivity {

	private TextView nameView;
	private TextView introView;
	private EditText reasonEdit;
	private Button joinButton;
	private ProgressDialog progressDialog;
	/**
	 * Written on worker threads and read in the following runOnUiThread block. success is the
	 * group load's; apply and join keep their own, since a cancelled one may still be running
	 * when the next starts. errorMessage is set only when a direct join fails.
	 */
	private boolean success;
	private String errorMessage;
	
	/**
	 * Read from the extras in onCreate and used by the load, apply and join calls.
	 */
	private String groupId;
	private GroupInfo groupInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_join_group);
		
		nameView=(TextView)findViewById(R.id.tvName);
		introView=(TextView)findViewById(R.id.tvIntroduction);
		reasonEdit=(EditText)findViewById(R.id.edReason);
		joinButton=(Button)findViewById(R.id.btnCenter);
		
		groupId=getIntent().getExtras().getString("groupId");
		
		loadGroupInfo();		
	}
	
	private void loadGroupInfo(){
		// The dialog can be cancelled while the fetch keeps running. It is kept in a field so the
		// UI block can dismiss whichever load dialog is current, including one from a retry.
		progressDialog=ProgressDialog.show(this,null, "加载群资料，请稍候...", true, true);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// A blocking server call, hence the worker thread.
					groupInfo=ImManagerHolder.getInstance().getGroupFromServer(groupId);
					success=true;
				} catch (HyphenateException e) {
					e.printStackTrace();
					success=false;
				}
				
				runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						// The user may already have cancelled the dialog, so it is dismissed only
						// if it is still showing.
						if(progressDialog!=null&&progressDialog.isShowing())
							progressDialog.dismiss();
						
						if(success){
							nameView.setText(groupInfo.getGroupName());
							// An empty description is replaced by a fixed placeholder text.
							introView.setText(TextUtils.isEmpty(groupInfo.getDescription())?"（暂无群简介）":groupInfo.getDescription());
							
							joinButton.setVisibility(View.VISIBLE);
							// The button stays hidden until the group has loaded, so no join can
							// start without groupInfo.
							joinButton.setSelected(true);
							// The approval flag decides between the application path with a reason
							// and the direct join.
							if(groupInfo.isNeedApproval()){
								joinButton.setText("申请加入");
								reasonEdit.setVisibility(View.VISIBLE);
								joinButton.setOnClickListener(applyClickListener);
							}else{
								joinButton.setText("直接加入");
								joinButton.setOnClickListener(directJoinClickListener);
							}
						}else if(!isFinishing()){
							// A user who cancelled the dialog and left gets no dialog on the
							// finished screen.
							new AlertDialog.Builder(getHostActivity())
							.setMessage("获取资料失败，请检查网络！")
							.setPositiveButton("重试", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									loadGroupInfo();
								}
								
							}).setNegativeButton("退出", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
								
							}).create().show();
						}
					}
					
				});
			}
		}).start();
	}
	
	private View.OnClickListener applyClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final ProgressDialog progressDialog=ProgressDialog.show(getHostActivity(),null, "正在申请中，请稍候...", true, true);
			
			new Thread(new Runnable() {
				private boolean success;
				
				@Override
				public void run() {
					// The reason is read on the worker thread; an empty or whitespace-only reason
					// is sent as a fixed placeholder.
					String reason=reasonEdit.getText().toString().trim();
					if(TextUtils.isEmpty(reason))
						reason="（无）";
					
					try {
						ImManagerHolder.getInstance().applyToJoin(groupId,reason);
						success=true;
					} catch (HyphenateException e) {
						e.printStackTrace();
						success=false;
					}
					
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if(progressDialog!=null&&progressDialog.isShowing())
								progressDialog.dismiss();
							// Once the screen is finishing, no result dialog is shown.
							if(isFinishing())
								return;
							
							if(success){
								new AlertDialog.Builder(getHostActivity())
								.setMessage("申请成功，请耐心等待群主批准！")
								.setPositiveButton("知道了", null).create().show();
							}else{
								new AlertDialog.Builder(getHostActivity())
								.setMessage("申请失败，请检查网络！")
								.setPositiveButton("知道了", null).create().show();
							}
						}
						
					});
				}
			}).start();
		}
	};
	
	private View.OnClickListener directJoinClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The dialog is local to this click, so it is separate from the load dialog in the
			// field.
			final ProgressDialog progressDialog=ProgressDialog.show(getHostActivity(),null, "正在申请中，请稍候...", true, true);
			
			new Thread(new Runnable() {
				private boolean success;
				
				@Override
				public void run() {
					try {
						ImManagerHolder.getInstance().joinGroup(groupId);
						success=true;
						
					} catch (HyphenateException e) {
						e.printStackTrace();
						success=false;
						// Kept so the failure dialog can append the exception message to its text.
						errorMessage=e.getMessage();
					}
									
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if(progressDialog!=null&&progressDialog.isShowing())
								progressDialog.dismiss();
							
							if(success){
							    // Announces the change through a local broadcast before leaving
							    // for the group info screen.
							    Intent intent=new Intent("action_group_changed");
                                LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(intent);

								Intent info = new Intent(getHostActivity(),IMGroupInfoActivity.class);
								info.putExtra("groupId", groupId);
								startActivity(info);

								// Finishing removes the join screen from the back stack, so back
								// from the group info screen skips it.
								finish();
							}else if(!isFinishing()){
								new AlertDialog.Builder(getHostActivity())
								.setMessage("加入失败！"+errorMessage)
								.setPositiveButton("知道了", null).create().show();
							}
						}						
					});
				}
			}).start();
			
		}
	};
}
