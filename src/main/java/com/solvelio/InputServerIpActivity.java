/*
 * Screen with four fields for the parts of a server address, each prefilled from the server_ip
 * preferences.
 */
package com.solvelio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class InputServerIpActivity extends Activity{
   protected  EditText ipField0,ipField1, ipField2,ipField3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_server_ip);
        ipField0 = findViewById(R.id.edIp0);
        ipField1 = findViewById(R.id.edIp1);
        ipField2 = findViewById(R.id.edIp2);
        ipField3 = findViewById(R.id.edIp3);
        // Each field reads its own key, edIp0 to edIp3, and falls back to a fixed default when
        // nothing is stored. This screen only reads these keys.
        SharedPreferences sp = getSharedPreferences("server_ip", MODE_PRIVATE);
        ipField0.setText(sp.getString("edIp0", "192"));
        ipField1.setText(sp.getString("edIp1", "168"));
        ipField2.setText(sp.getString("edIp2", "1"));
        ipField3.setText(sp.getString("edIp3", "151"));
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

}
