/*
 * Validates the form, then creates the group on a worker thread while a progress dialog that
 * cannot be cancelled blocks the screen. The result returns through runOnUiThread. A null
 * GroupInfo shows a failure alert and leaves the form in place. Success broadcasts
 * action_group_changed, opens IMGroupInfoActivity for the new id and finishes this screen.
 */
package com.calroria.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.GroupInfo;
import com.calroria.model.IMGroupOptions;
import com.hyphenate.chat.EMGroupOptions;
import com.hyphenate.exceptions.HyphenateException;

/**
 * Creates a public group from a name, an introduction and whether joining needs the owner's
 * consent, then opens the new group's info screen.
 */
public class IMNewGroupActivity extends IMBaseActivity {
    private EditText nameEdit;
    private EditText introEdit;
    private CheckBox approvalBox;
    /**
     * Set on each attempt and dismissed on the UI thread once the worker returns.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_new_group);
        nameEdit = (EditText) findViewById(R.id.edGroupName);
        introEdit = (EditText) findViewById(R.id.edIntroduction);
        approvalBox = (CheckBox) findViewById(R.id.cbApproval);
        View createButton = findViewById(R.id.btnCenter);
        // Only the button's selected state is set here.
        createButton.setSelected(true);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
    }

    private void createGroup() {
        // The name is trimmed first, so a name made only of spaces counts as empty and shows the
        // alert.
        final String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            new AlertDialog.Builder(this).setMessage("请输入群组名称！").setPositiveButton("知道了", null).create().show();
            return;
        }
        final String intro = introEdit.getText().toString().trim();
        final IMGroupOptions options = new IMGroupOptions();
        // Both choices create a public group; the checkbox only decides whether joining needs
        // approval.
        options.style = approvalBox.isChecked() ? EMGroupOptions.EMGroupStyle.PublicJoinNeedApproval
                : EMGroupOptions.EMGroupStyle.PublicOpenJoin;
        // The dialog is indeterminate and cannot be cancelled, so the user cannot leave while the
        // request runs.
        progressDialog = ProgressDialog.show(this, null, "正在创建群组，请稍候...", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                GroupInfo created = null;
                try {
                    // Passes an empty member array and an empty string along with the name,
                    // introduction and options.
                    created = ImManagerHolder.getInstance().createGroup(name, intro, new String[0], "", options);
                } catch (HyphenateException e) {
                    // A failure is only logged; created stays null, which the UI handles as a
                    // failed attempt.
                    e.printStackTrace();
                }
                // A final copy is needed to use the result inside the inner Runnable.
                final GroupInfo group = created;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // A null result keeps the activity open so the user can try again.
                        if (group == null) {
                            new AlertDialog.Builder(IMNewGroupActivity.this).setMessage("创建失败，请检查网络！")
                                    .setPositiveButton("知道了", null).create().show();
                            return;
                        }
                        // Sent before the new screen opens, so any receiver of
                        // action_group_changed hears of the change first.
                        LocalBroadcastManager.getInstance(IMNewGroupActivity.this).sendBroadcast(new Intent("action_group_changed"));
                        Intent intent = new Intent(IMNewGroupActivity.this, IMGroupInfoActivity.class);
                        intent.putExtra("groupId", group.getGroupId());
                        startActivity(intent);
                        // Finishes this screen, so pressing Back from the group info does not
                        // return to the form.
                        finish();
                    }
                });
            }
        }).start();
    }
}
