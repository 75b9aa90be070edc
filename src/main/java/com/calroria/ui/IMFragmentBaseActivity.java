/*
 * Base activity that ties each screen's lifetime to the IM connection. onCreate registers a
 * listener and onDestroy removes it, and the listener forwards connect and disconnect events to
 * hooks that subclasses can override.
 */
package com.calroria.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.calroria.callback.ConnectionListener;
import com.calroria.chat.ImManagerHolder;

public class IMFragmentBaseActivity extends FragmentActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImManagerHolder.getInstance().addConnectionListener(connectionListener);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

        ImManagerHolder.getInstance().removeConnectionListener(connectionListener);
	}
	
	protected void onConnectionReady(){
    	
    }
    
    protected void onConnectionLost(){
    	
    }
	
	protected void finishOnKicked(){
		finish();
	}
		
    private ConnectionListener connectionListener=new ConnectionListener(){
		@Override
		public void onConnected() {
			onConnectionReady();
		}
		@Override
		public void onDisconnected(int errorCode) {
			// Codes 207 and 206 end the screen through finishOnKicked; any other code goes to
			// onConnectionLost.
			if(errorCode==207||errorCode==206)
				finishOnKicked();
			else
				onConnectionLost();
		}			
	};
	
}
