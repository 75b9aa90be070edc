/*
 * Base activity that listens for IM connection events for its whole lifetime, registering a
 * listener in onCreate and removing it in onDestroy. Each event is routed to an overridable hook.
 * Subclasses react by overriding onConnectionRestored, onConnectionLost or onForceLogout, whose
 * default finishes the activity.
 */
package com.calroria.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.calroria.callback.ConnectionListener;
import com.calroria.chat.ImManagerHolder;

public class IMBaseActivity extends Activity {
    private Activity hostActivity;

    protected Activity getHostActivity() {
        return hostActivity;
    }

    protected void onForceLogout() {
        finish();
    }

    protected void onConnectionLost() {
    }

    protected void onConnectionRestored() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        ImManagerHolder.getInstance().addConnectionListener(connectionListener);
    }

    private ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void onConnected() {
            Log.e("IMConnectionListener", "IMConnectionListener onConnected");
            onConnectionRestored();
        }

        @Override
        public void onDisconnected(int errorCode) {
            Log.e("IMConnectionListener", "IMConnectionListener onDisconnected");
            // Error codes 206 and 207 are treated as a forced logout; every other disconnect code
            // goes to onConnectionLost.
            if (errorCode == 207 || errorCode == 206) {
                onForceLogout();
            } else {
                onConnectionLost();
            }
        }
    };
  
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImManagerHolder.getInstance().removeConnectionListener(connectionListener);
    }
}
