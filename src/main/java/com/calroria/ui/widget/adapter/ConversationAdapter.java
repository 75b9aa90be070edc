/*
 * Lists IM conversations, with each row showing the peer's avatar and nickname, the last message's
 * digest and time, and an unread badge. The list is handed in through setConversations and read
 * directly, and getCount treats a null list as empty. Tapping a row opens IMChatActivity with the
 * conversation id, passing chatType 1 for single chats or 2 for group chats. Long-pressing a row
 * asks for confirmation, then deletes the conversation through the IM manager and removes it from
 * this list.
 */
package com.calroria.ui.widget.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMConversation;
import com.calroria.model.IMMessage;
import com.calroria.ui.IMChatActivity;
import com.calroria.util.DateUtils;
import com.calroria.util.EmojiconSpanUtil;
import com.calroria.util.MessageUtils;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import com.solvelio.CusWidget.CircleImageView;

public class ConversationAdapter extends BaseAdapter {

    private Context context;
    private List<IMConversation> conversations;
    /**
     * Created once per adapter and reused for every avatar in getView.
     */
    private FinalBitmap bitmapLoader;

    public ConversationAdapter(Context context) {
        this.context = context;
        this.bitmapLoader = FinalBitmap.create(context);
    }
    
    public IMConversation getConversation(int position){
    	return conversations.get(position);
    }
    
    public void setConversations(List<IMConversation> conversations) {
		this.conversations = conversations;
	}

    @Override
    public int getCount() {
        return this.conversations != null ? this.conversations.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getConversation(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // Rows are recycled, so each branch below sets visibility for both states; otherwise a
            // reused row could keep a previous conversation's time, badge or name.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_conversation, null);
        }
		CircleImageView cicImageview = (CircleImageView) view.findViewById(R.id.cicImageview);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
        TextView tvUnread = (TextView) view.findViewById(R.id.tvUnread);
        
        final IMConversation conversation = getConversation(position);
        if(conversation.getMessageCount() > 0) {
            IMMessage imMessage = conversation.getLastMessage();
            tvContent.setText(EmojiconSpanUtil.createEmojiSpannable(context, MessageUtils.getMessageDigest(imMessage, context)));
            tvTime.setText(DateUtils.formatTime(context, imMessage.getMsgTime()));
            tvContent.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
        }
        
        if(conversation.getUnreadCount() > 0) {
            tvUnread.setText(String.valueOf(conversation.getUnreadCount()));
            tvUnread.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
            // between read and unread conversations.
            tvUnread.setVisibility(View.INVISIBLE);
        }
        
        // Without user info, the name and avatar are hidden but still take up space, and any image
        // already set on the avatar view stays in it, unseen.
        if(conversation.getUserInfo() == null){
        	tvName.setVisibility(View.INVISIBLE);
        	cicImageview.setVisibility(View.INVISIBLE);
        }else{
        	tvName.setVisibility(View.VISIBLE);
        	cicImageview.setVisibility(View.VISIBLE);
        	tvName.setText(conversation.getUserInfo().nickname);
        	bitmapLoader.display(cicImageview, conversation.getUserInfo().avatarUrl);
        }
		

        // New listeners are installed on every bind, so a recycled row acts on the conversation at
        // the position it was bound to.
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	Intent intent = null;
            	if(conversation.getType() == IMConversation.IMConversationType.Chat){
            		intent = new Intent(context, IMChatActivity.class);
            		intent.putExtra("chatType", 1);
            	}else if(conversation.getType() == IMConversation.IMConversationType.GroupChat){
            		intent = new Intent(context, IMChatActivity.class);
            		intent.putExtra("chatType", 2);
            	}else{
            		// Conversation types other than Chat and GroupChat open nothing.
            		return ;
            	}
            	intent.putExtra("userId", conversation.getConversationId());
            	
            	context.startActivity(intent);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
		        new AlertDialog.Builder(context).setMessage("是否删除会话？").setNegativeButton("取消", null).setPositiveButton("删除", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                ImManagerHolder.getInstance().deleteConversation(conversation.getConversationId(), true);
		                // Removing the entry from the shared list and notifying updates the rows
		                // at once, without reloading the conversations; position is the value
		                // captured when this row was bound.
		                conversations.remove(position);
		    
		            	notifyDataSetChanged();
		            }
		        }).create().show();
				return true;
			}
		});
        

        return view;
    }
}
