/*
 * Feeds a ListView with one chat row per message of a single conversation, which is fetched from
 * the IM manager by id and type at construction. Refreshes go through an inner Handler: message 0
 * snapshots all messages into an array, marks them read and notifies the list; message 1 scrolls
 * to the last row; message 2 scrolls to arg1. getItemViewType and getViewTypeCount define 14
 * built-in row types, numbered 0 to 13, plus any custom types from a ChatRowProvider, which
 * createRow also consults first. Bubbles and the avatar and read-status flags are only stored here
 * for rows to query.
 */
package com.calroria.ui.widget.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMConversation;
import com.calroria.model.IMMessage;
import com.calroria.ui.widget.EaseChatMessageList;
import com.calroria.ui.widget.EaseChatRow;
import com.calroria.ui.widget.chatrow.ChatRowProvider;
import com.calroria.ui.widget.chatrow.EaseChatRowBigExpression;
import com.calroria.ui.widget.chatrow.EaseChatRowFile;
import com.calroria.ui.widget.chatrow.EaseChatRowImage;
import com.calroria.ui.widget.chatrow.EaseChatRowLocation;
import com.calroria.ui.widget.chatrow.EaseChatRowText;
import com.calroria.ui.widget.chatrow.EaseChatRowVideo;
import com.calroria.ui.widget.chatrow.EaseChatRowVoice;
import com.calroria.util.MessageUtils;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

    private Context context;
    private Drawable receiveBubble;
    private Drawable sendBubble;

    private boolean showAvatar;
    private boolean showReadStatus;

    private ChatRowProvider chatRowProvider;
    /**
     * A snapshot taken on each refresh. It stays null until the first type-0 handler message runs,
     * and getCount reports 0 until then.
     */
    IMMessage[] messages = null;
    private ListView listView;
    private String conversationId;

    private IMConversation conversation;

    private EaseChatMessageList.ItemEventListener itemListener;

    public ChatMessageAdapter(Context context, String conversationId, int chatType, ListView listView) {

        this.context = context;
        this.listView = listView;
        this.conversationId = conversationId;
        this.conversation = ImManagerHolder.getInstance().getConversation(conversationId, MessageUtils.getConversationType(chatType), true);

    }

    /**
     * 创建一个聊天行，就是一个listitem显示一条消息<br/>
     * <p/>
     * 如果有显示行的需求，就重写这个方法
     * @param message 要显示的消息
     * @param position 消息所在位置
     * @return 聊天行，不支持的消息类型返回null
     */
    protected EaseChatRow createRow(Context context, IMMessage message, int position) {
        // 如果设置了自定义provider，优先由它创建
        if(chatRowProvider != null && chatRowProvider.createChatRow(message, position, this) != null){
            // Any non-null row from the provider takes priority over the built-in types below.
            return chatRowProvider.createChatRow(message, position, this);
        }
        
        EaseChatRow chatRow = null;
        
        switch (message.getType()) {
        	case IMAGE :
        	    chatRow = new EaseChatRowImage(context, message, position, this);
        	    break;
        	case LOCATION :
        	    chatRow = new EaseChatRowLocation(context, message, position, this);
        	    break;
        	case TXT : 
        	    // Reads the same attribute as getItemViewType, so a text message gets a
        	    // big-expression row exactly when its view type is 12 or 13.
        	    chatRow = message.getBooleanAttribute("em_is_big_expression", false) ? 
        	            new EaseChatRowBigExpression(context, message, position, this) :
        	                new EaseChatRowText(context, message, position, this);
        	    break;
        	case VOICE :
        	    chatRow = new EaseChatRowVoice(context, message, position, this);
        	    break;
        	case VIDEO :
        	    chatRow = new EaseChatRowVideo(context, message, position, this);
        	    break;
        	case FILE :
        	    chatRow = new EaseChatRowFile(context, message, position, this);
        }
        
        return chatRow;
    }

    
    
	/**
	 * 刷新UI操作
	 */
    public void refresh() {
        // Coalesces bursts: if a type-0 refresh is already queued, another would rebuild the same
        // snapshot, so this returns early.
        if (handler.hasMessages(0)) {
            return;
        }
        Message msg = handler.obtainMessage(0);
        handler.sendMessage(msg);
    }
    
    /**
     * The select message is queued after the refresh, and the handler runs them in order, so the
     * snapshot is rebuilt before the list scrolls to the position.
     */
    public void refreshAndSelect(int position) {
    	handler.sendMessage(handler.obtainMessage(0));
    	Message msg = handler.obtainMessage(2);
    	msg.arg1 = position;
        handler.sendMessage(msg);
    }
    
    public void setReceiveBubble(Drawable receiveBubble) {
        this.receiveBubble = receiveBubble;
	}
    
	public void setItemListener(EaseChatMessageList.ItemEventListener itemListener) {
	    this.itemListener = itemListener;
	}
    
	/**
	 * 设置用户定义provider
	 * @param rowProvider
	 */
    public void setChatRowProvider(ChatRowProvider rowProvider){
    	this.chatRowProvider = rowProvider;
    }

    /**
	 * 设置展示头像
	 */
	public void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}


    public IMMessage getMessage(int position){
    	// A position at or past the end, or any position before the first refresh, gives null
    	// instead of throwing.
    	return messages != null && position < messages.length ? messages[position] : null;
    }

    
	/**
	 * Drops any pending refresh and scroll-to-end messages and re-queues both with a 100 ms delay.
	 * Repeated calls within that window collapse into one refresh followed by one scroll to the
	 * last row, and the refresh runs first because it was queued first with the same delay.
	 */
	public void scheduleRefresh(){
    	handler.removeMessages(0);
    	handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(0, 100);
		handler.sendEmptyMessageDelayed(1, 100);
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the adapter, so the
	 * adapter must be created on the UI thread for notifyDataSetChanged and setSelection to run
	 * there.
	 */
	Handler handler = new Handler() {
        private void refreshMessages() {
            List<IMMessage> messages = conversation.getAllMessages();
            // The array gives getView a fixed snapshot between refreshes, even if the
            // conversation's own list changes in the meantime.
            ChatMessageAdapter.this.messages = messages.toArray(new IMMessage[messages.size()]);

            // Every refresh marks all of the conversation's messages as read, so merely displaying
            // the conversation is enough to mark them.
            conversation.markAllAsRead();
            notifyDataSetChanged();
        }
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                refreshMessages();
                break;
            case 1:
            	// With five messages this selects index 4, the last row; an empty snapshot skips
            	// the scroll.
            	if(ChatMessageAdapter.this.messages.length > 0){
                	listView.setSelection(ChatMessageAdapter.this.messages.length-1);
            	}
                break;
            case 2:
            	int position = msg.arg1;
            	listView.setSelection(position);
                break;
            default:
                break;
            }
        }
    };
    
    public void setSendBubble(Drawable sendBubble) {
        this.sendBubble = sendBubble;
    }

    public void setShowReadStatus(boolean showReadStatus) {
        this.showReadStatus = showReadStatus;
    }

    public boolean isShowAvatar() {
        return showAvatar;
    }

    public boolean isShowReadStatus() {
        return showReadStatus;
    }
    

    public Drawable getReceiveBubble() {
        return receiveBubble;
    }
    
    public Drawable getSendBubble() {
        return sendBubble;
    }
    
    @Override
    public int getCount() {
        return messages == null ? 0 : messages.length;
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        IMMessage message = getMessage(position);
        if (message == null) {
            return -1;
        }
        
        // Custom types are shifted by 13, so a provider type of 1 becomes 14, just above the
        // built-in range of 0 to 13. Only provider values above 0 count as custom.
        if(chatRowProvider != null && chatRowProvider.getCustomChatRowType(message) > 0){
        	return chatRowProvider.getCustomChatRowType(message) + 13;
        }
        
        if(message.getType() == IMMessage.IMType.TXT){
            if (message.getBooleanAttribute("em_is_big_expression", false)) {
                // Each content type uses a received/sent pair of numbers. These must stay distinct
                // and below 14, because the list recycles views separately for each type.
                return message.getDirect() == IMMessage.IMDirect.RECEIVE ? 13 : 12;
            }
            return message.getDirect() == IMMessage.IMDirect.RECEIVE ? 0 : 1;
        } else if(message.getType() == IMMessage.IMType.IMAGE){
        	return message.getDirect() == IMMessage.IMDirect.RECEIVE ? 5 : 2;
        } else if(message.getType() == IMMessage.IMType.LOCATION){
        	return message.getDirect() == IMMessage.IMDirect.RECEIVE ? 4 : 3;
        } else if(message.getType() == IMMessage.IMType.VOICE){
        	return message.getDirect() == IMMessage.IMDirect.RECEIVE ? 7 : 6;
        } else if(message.getType() == IMMessage.IMType.VIDEO){
            return message.getDirect() == IMMessage.IMDirect.RECEIVE ? 9 : 8;
        } else if(message.getType() == IMMessage.IMType.FILE){
            return message.getDirect() == IMMessage.IMDirect.RECEIVE ? 11 : 10;
        } 
        
        // Also returned for a null message. ListView does not recycle views whose type is -1.
        return -1;// invalid
    }

    @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	IMMessage message = getMessage(position);
        EaseChatRow chatRow = null;
        // ListView hands back a convertView only from a row of the same view type, so casting it
        // to EaseChatRow and rebinding it with setUpView reuses a row of the right class.
        if (convertView == null) {
            chatRow = createRow(context, message, position);
        } else {
            chatRow = (EaseChatRow) convertView;
        }
        
        chatRow.setUpView(message, position, itemListener);
        
        return chatRow;
    }

    @Override
    public int getViewTypeCount() {
    	//如果provider不为null，那么是用户定义的 + 默认的
    	if(chatRowProvider != null && chatRowProvider.getCustomChatRowTypeCount() > 0){
    		// With N custom types this returns 14+N, which covers the custom type numbers 14
    		// through 13+N produced by getItemViewType.
    		return 14 + chatRowProvider.getCustomChatRowTypeCount();
    	}
    	
        return 14;
    }

}
