/*
 * Chat-style input bar built entirely in code: a 45dp row with a text field, an emoji toggle and a
 * send button, above a 190dp emoji menu that starts hidden. The send button appears only while the
 * field has text, and it passes the current text to SendListener without clearing the field.
 * Opening the emoji menu hides the soft keyboard and tapping the field closes the menu;
 * setInputActive and hideEmojiconIfShown follow the same rule. Emoji picks are appended as spans,
 * and the menu's delete key removes one character.
 */
package com.briveno.wukongzhujiao.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briveno.wukongzhujiao.R;
import com.briveno.wukongzhujiao.input.InputView;
import com.calroria.ui.widget.emojicon.EaseEmojiconMenu;
import com.calroria.ui.widget.emojicon.EaseEmojiconMenuBase;
import com.calroria.util.EaseEmojicon;
import com.calroria.util.EmojiconDefaults;
import com.calroria.util.EmojiconGroup;
import com.calroria.util.EmojiconSpanUtil;
import com.logutil.DensityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputContent extends LinearLayout implements InputView {
	private EditText inputField;
	private Button sendButton;
	private LinearLayout inputRow;
	private EaseEmojiconMenu emojiconMenu;
	
	public interface SendListener{
		void onSend( String msg );
	}
	private SendListener sendListener;
	
	public InputContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public InputContent(Context context) {
		super(context);
		initViews();
	}


	@SuppressLint("NewApi")
	public InputContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Children are added in order, so the input row sits above the emoji menu. Listeners set up
	 * before sendButton and emojiconMenu are assigned only use those fields when they fire, and by
	 * then initViews has finished.
	 */
	private void initViews(){
		setOrientation(LinearLayout.VERTICAL);
		
		inputRow = new LinearLayout(getContext());
		inputRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int)DensityUtil.dpToPx(45)));
		inputRow.setGravity(Gravity.CENTER_HORIZONTAL);
		inputRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(inputRow);
		
		inputField = new EditText(getContext());
		// Zero width with weight 1 lets the field take whatever row width the emoji icon and the
		// send button leave.
		inputField.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		inputField.setHint("");
		inputRow.addView(inputField);
		inputField.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the field only hides the emoji menu; showing the keyboard is left to the
				// field's own focus handling.
				emojiconMenu.setVisibility(View.GONE);
			}
		});

		inputField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Visibility follows emptiness on every change, including changes made by
				// setValue, so an empty field never shows the send button.
				if(!TextUtils.isEmpty(s)){
					sendButton.setVisibility(View.VISIBLE);
				}else{
					sendButton.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		ImageView emotionBtn = new ImageView(getContext());
		LinearLayout.LayoutParams emotionBtnLayout = new LinearLayout.LayoutParams((int)DensityUtil.dpToPx(30),
				(int)DensityUtil.dpToPx(30));
		emotionBtnLayout.setMargins((int)DensityUtil.dpToPx(2.5f), (int)DensityUtil.dpToPx(7.5f), (int)DensityUtil.dpToPx(2.5f), (int)DensityUtil.dpToPx(7.5f));
		emotionBtn.setImageResource(R.drawable.ease_chatting_biaoqing_btn_normal);
		inputRow.addView(emotionBtn, emotionBtnLayout);
		emotionBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the menu, and hides the soft keyboard when opening it; that call needs
				// the context to be an Activity.
				if(emojiconMenu.getVisibility() == View.VISIBLE){
					emojiconMenu.setVisibility(View.GONE);
				}else{
					emojiconMenu.setVisibility( View.VISIBLE );
					DensityUtil.hideSoftInput( (Activity)getContext() );
				}
			}
		});
		
		sendButton = new Button(getContext());
		LinearLayout.LayoutParams sendBtnLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)DensityUtil.dpToPx(32));
		sendBtnLayout.setMargins((int)DensityUtil.dpToPx(0),(int)DensityUtil.dpToPx(0),(int)DensityUtil.dpToPx(4),(int)DensityUtil.dpToPx(0));
		sendButton.setText("发送");
		sendButton.setTextSize(16);
		sendButton.setTextColor(0xff666666);
		sendButton.setBackgroundResource(R.drawable.ease_chat_send_btn_selector);
		sendButton.setVisibility(View.GONE);
		inputRow.addView(sendButton, sendBtnLayout);
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sendListener!=null){
					// The text is passed as it is, not trimmed, and the field keeps its content
					// after sending.
					sendListener.onSend( inputField.getText().toString() );
				}
			}
		});
		
		
		emojiconMenu = new EaseEmojiconMenu(getContext());
		emojiconMenu.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)DensityUtil.dpToPx(190)));
		emojiconMenu.setVisibility(View.GONE);
		addView(emojiconMenu);
		
		List<EmojiconGroup> emojiconGroups = new ArrayList<EmojiconGroup>();
        // A single group is built from the EmojiconDefaults data and handed to init.
        emojiconGroups.add(new EmojiconGroup(R.drawable.ee_1, Arrays.asList(EmojiconDefaults.getData())));
        emojiconMenu.init(emojiconGroups);
        
        emojiconMenu.setEmojiconMenuListener(new EaseEmojiconMenuBase.EaseEmojiconMenuListener() {
			
			// deletes the character before the cursor
			@Override public void onDeleteImageClicked() {
				// An empty field is skipped, so no delete key event is sent when there is nothing
				// to remove.
				if(!TextUtils.isEmpty(inputField.getText())){
					KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);  
					inputField.dispatchKeyEvent(event);
				}
			}
			
			@Override public void onExpressionClicked(EaseEmojicon emojicon) {
				// Big expressions are ignored here. Only emojicons that have emoji text are
				// inserted, and append puts them at the end of the field, not at the cursor.
				if(emojicon.getType() != EaseEmojicon.Type.BIG_EXPRESSION){
					if(emojicon.getEmojiText() != null){ //add emoji
						inputField.append(EmojiconSpanUtil.createEmojiSpannable(getContext(), emojicon.getEmojiText()));
					}
				}
			}
		});
	}
	
	@Override
	public void setInputActive(boolean active) {
		// An inactive request, or any call while the emoji menu is open, hides both the menu and
		// the keyboard, so setInputActive(true) with the menu showing closes it instead of raising
		// the keyboard.
		if(!active || emojiconMenu.getVisibility() == View.VISIBLE){
			emojiconMenu.setVisibility(View.GONE);
			DensityUtil.hideSoftInput( (Activity)getContext() );
		}else{
			inputField.requestFocus();
			((InputMethodManager)inputField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput( inputField, 0 );
		}
	}
	
	/**
	 * Returns false when it had to hide the menu and true when the menu was already hidden, so a
	 * true result means the call changed nothing.
	 */
	public boolean hideEmojiconIfShown(){
		if(emojiconMenu.getVisibility() == View.VISIBLE){
			emojiconMenu.setVisibility(View.GONE);
			return false;
		}
		return true;
	}
	
	@Override
	public void setHint( String hint ){
		inputField.setHint(hint);
	}
	
	public void setInputContentSend(SendListener l){
		sendListener = l;
	}

	@Override
	public void setValue(String value) {
		inputField.setText(value);
		// Selecting all after setText means the next typed character replaces the preset value.
		inputField.selectAll();
	}

}
