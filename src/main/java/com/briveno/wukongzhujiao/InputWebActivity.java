/*
 * Web screen with a native InputContent bar next to the page. The bridge gets the input bar as its
 * inputContentListener, and text the user sends goes to the page as a quoted
 * nativeCore.inputWinSend script through the web view's message handler. A tap on the web frame
 * hides both the soft keyboard and the emoji panel.
 */
package com.briveno.wukongzhujiao;

import android.os.Bundle;
import android.os.Message;
import android.view.WindowManager;

import com.briveno.wukongzhujiao.widget.InputContent;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.HybridCore.HyWebFrame;
import com.logutil.AppLogger;
import com.logutil.DensityUtil;

import org.json.JSONObject;

public class InputWebActivity extends WebNormalActivity{
	
	private HyWebFrame webFrame;
    private InputContent inputContent;

    @Override
    protected void setLayout(int rootResId) {
    	setContentView(R.layout.activity_web_input_boss);
    }
    
    @Override
    public void onBackPressed() {
    	// The result of hideEmojiconIfShown decides back: true lets the normal back run, false
    	// consumes the press.
    	if(inputContent.hideEmojiconIfShown())
    		super.onBackPressed();
    }
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The soft keyboard is kept hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inputContent = (InputContent) findViewById(R.id.inputContent);
        webFrame = (HyWebFrame)findViewById(R.id.hyWebFrame);
        /**
         * 确定和input交流
         */
        ((HYBJsObjCModelBoss)hybridCore).inputContentListener = inputContent;
        // The bridge cast on the line above throws if hybridCore is not a HYBJsObjCModelBoss, so
        // this screen needs that bridge.
        inputContent.setInputContentSend(new InputContent.SendListener() {
			
			@Override
			public void onSend(String content) {
				Message msg = new Message();
				msg.what = 6;
				// JSONObject.quote wraps and escapes the text, so input with quotes or line
				// breaks, such as say "hi", still forms one valid JS string literal.
				msg.obj = "javascript:nativeCore.inputWinSend(" + JSONObject.quote(content) + ")";
				webFrame.webView.messageHandler.sendMessage(msg);
			}
		});


        webFrame.setListener(new HyWebFrame.OnTapListener() {
            @Override
            public void onTap() {
                DensityUtil.hideSoftInput(InputWebActivity.this);
                inputContent.hideEmojiconIfShown();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.log("InputWebActivity", "InputWebActivity onDestroy");

    }
}
