/*
 * Shows one chat group's name, description and member grid, and lets the user act on the group
 * according to their role. onCreate reads the group id from the launching intent and calls
 * loadGroupInfo. loadGroupInfo fetches the group and its members on a background thread and
 * rebuilds the members list with role 2 for the owner, 1 for admins and 0 for plain members. It
 * then fills the views and nicknames on the UI thread. Every server action follows one pattern:
 * show a progress dialog, call ImManagerHolder on a new thread, record the outcome in the shared
 * operationSucceeded field, then dismiss the dialog and react from runOnUiThread. The adapter, the
 * menus and the edit listeners all read isOwner, selfMember and members, which are set by
 * loadGroupInfo.
 */
package com.calroria.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.exceptions.HyphenateException;
import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.GroupInfo;
import com.calroria.model.GroupMember;
import com.calroria.model.UserInfo;
import com.calroria.ui.widget.EaseTitleBar;
import com.calroria.util.ContactStore;
import com.calroria.util.UserInfoLoader;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hosts the group-profile screen; the title bar's right layout stays hidden until the first
 * successful load, so the leave or dissolve menu, which depends on isOwner, cannot open earlier.
 */
public class IMGroupInfoActivity extends IMBaseActivity {
    private EaseTitleBar titleBar;

    private TextView nameView;
    private TextView introView;
    private Button actionButton;

    private GridView memberGrid;

    /**
     * Group id taken from the 'groupId' intent extra in onCreate; every server call here targets
     * this group, either directly or through groupInfo.getGroupId().
     */
    private String groupId;
    /**
     * Latest server copy of the group, replaced on each load; null until the first load, which
     * getCount checks before deciding on the add tile.
     */
    private GroupInfo groupInfo;
    /**
     * The current user's entry in members, found by username during a load; its role is compared
     * with a tapped member's role to decide whether the kick entry is offered.
     */
    private GroupMember selfMember;
    /**
     * Grid data in display order: owner first, then admins, then plain members; invitations append
     * to the end and kicks remove entries in place.
     */
    private List<GroupMember> members;

    /**
     * Progress dialog of the operation in flight; each operation replaces it, and the UI-thread
     * step dismisses it only if it is still showing, since the user may already have cancelled it.
     */
    private ProgressDialog progressDialog;
    /**
     * Outcome handed from a worker thread to its runOnUiThread step; every operation overwrites
     * it, and errorMessage carries the exception text for the name and description edits.
     */
    private boolean operationSucceeded;
    private String errorMessage;
    private FinalBitmap imageLoader;

    /**
     * Tag for the person-picker request; onActivityResult ignores results that carry any other
     * code.
     */
    private int requestCode = 1;
    /**
     * True when the current username equals groupInfo.getOwner(), recomputed on each load; it
     * selects the owner menu entries, the add tile, whether invites add users directly, and
     * whether name and description can be edited.
     */
    private boolean isOwner = false;

    /**
     * Grid adapter over members plus an optional trailing add tile; positions past the end of
     * members map to a null member, which getView draws as the add tile.
     */
    private BaseAdapter memberAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Example: an owner viewing a group with 3 members gets 1 + 3 = 4 cells, and position
            // 3 has no member so it becomes the add tile; a non-owner in a group that does not
            // allow invites gets exactly 3.
            int ret = 0;

            if (groupInfo != null && (isOwner || groupInfo.isAllowInvites())) {
                ret += 1;
            }

            if (members == null) {
                return ret;
            } else {
                return ret + members.size();
            }
        }

        // Returns null both for the add-tile position and while members is still null, so callers
        // treat null as the add tile rather than as an error.
        public GroupMember getMember(int position) {
            if (null != members && position < members.size()) {
                return members.get(position);
            } else {
                return null;
            }
        }

        @Override
        public Object getItem(int position) {
            return getMember(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid hands one in; the ViewHolder stored as its tag
            // saves repeated findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getHostActivity()).inflate(
                        R.layout.grid_item_group_person, null);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                holder.nickName = (TextView) convertView.findViewById(R.id.tvNickName);
                convertView.setTag(holder);
            }

            // Both branches below set the text, image, badge and click listener, because a
            // recycled cell may still carry the state of a member or of the add tile from another
            // position.
            GroupMember member = getMember(position);
            if (member == null) {
                holder.nickName.setText("");
                holder.avatar.setImageResource(R.drawable.icon_add_group_person);

                // Clears any role badge left from a recycled owner or admin cell.
                holder.nickName.setCompoundDrawables(null, null, null, null);
                convertView.setOnClickListener(addMemberListener);
            } else {
                imageLoader.display(holder.avatar, member.avatarUrl);
                holder.nickName.setText(member.nickName);

                Drawable draw = null;
                // Role 2 is the owner and role 1 an admin, as assigned in loadGroupInfo; plain
                // members (role 0) get a null drawable, which clears any old badge.
                if (member.role == 2) {
                    draw = getResources()
                        .getDrawable(R.drawable.im_group_owner);
                } else if (member.role == 1) {
                    draw = getResources()
                        .getDrawable(R.drawable.im_group_admin);
                }
                if (null != draw) {
                    // setCompoundDrawables draws a drawable within its own bounds, so they are set
                    // here or the badge would have zero size.
                    draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                }
                holder.nickName.setCompoundDrawables(draw, null, null, null);

                // memberClickListener reads the member back from this tag through the avatar view,
                // so the tag is refreshed on every bind of a recycled cell.
                holder.avatar.setTag(member);
                convertView.setOnClickListener(memberClickListener);
            }
            return convertView;
        }

    };

    private View.OnClickListener memberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is the whole cell, so the member is looked up through the avatar
            // child that getView tagged.
            final GroupMember member = (GroupMember) v.findViewById(R.id.ivAvatar).getTag();

            // Tapping your own cell opens no menu.
            if (ImManagerHolder.getInstance().getCurrentUsername().equals(member.username)) {
                return;
            }

            // The menu follows the viewer's rights: everyone may view the profile, only the owner
            // may transfer ownership or toggle admin rights, and the cancel entry is always last.
            List<String> labels = new ArrayList<String>();
            labels.add("查看用户资料");
            if (isOwner) {
                labels.add("群组所有权给他（她）");

                if (member.role == 0) {
                    labels.add("添加管理员权限");
                } else {
                    labels.add("移除管理员权限");
                }
            }

            // Kicking needs a strictly higher role: the owner (2) may kick admins and members, an
            // admin (1) only plain members (0), and equal roles such as two admins get no kick
            // entry.
            if (selfMember.role > member.role) {
                labels.add("踢出群组");
            }

            labels.add("取消");
            // setItems takes an array, so the list is copied into one; it is final so the click
            // handler can map the chosen index back to its label.
            final String[] items = new String[labels.size()];
            for (int i = 0; i < labels.size(); ++i) {
                items[i] = labels.get(i);
            }

            new AlertDialog.Builder(getHostActivity()).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Actions are dispatched by label text. Each string here must stay identical
                    // to the one added to labels above.
                    String action = items[which];

                    // The cancel label matches none of these branches, so choosing it only
                    // dismisses the dialog.
                    if (action.equals("查看用户资料")) {
                        showMemberDetail(member);
                    } else if (action.equals("群组所有权给他（她）")) {
                        transferOwner(member);
                    } else if (action.equals("添加管理员权限")) {
                        grantAdmin(member);
                    } else if (action.equals("移除管理员权限")) {
                        revokeAdmin(member);
                    } else if (action.equals("踢出群组")) {
                        removeMember(member);
                    }
                }
            }).setCancelable(true).show();
        }
    };

    /**
     * Handler for the title bar's right layout, registered in onCreate.
     */
    private View.OnClickListener groupActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The owner is offered dissolving the group and everyone else leaving it; either
            // choice needs a second confirmation before any server call.
            String[] items;
            if (isOwner) {
                items = new String[] { "解散群组", "取消" };
            } else {
                items = new String[] { "退出群组", "取消" };
            }

            new AlertDialog.Builder(getHostActivity()).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    String action = items[which];

                    AlertDialog.Builder builder;
                    // Both branches only build the confirmation dialog; destroyGroup or leaveGroup
                    // runs from its positive button.
                    if (action.equals("解散群组")) {
                        builder = new AlertDialog.Builder(getHostActivity()).setMessage("是否确定解散群组？解散后不可恢复！")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("解散", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        destroyGroup();
                                    }
                                });
                    } else if (action.equals("退出群组")) {
                        builder = new AlertDialog.Builder(getHostActivity()).setMessage("是否确定退出群组？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        leaveGroup();
                                    }
                                });
                    } else {
                        // The cancel entry has nothing to confirm, and returning here keeps the
                        // unassigned builder from being used.
                        return;
                    }

                    builder.create().show();
                }
            }).setCancelable(true).show();
        }
    };

    /**
     * Click handler of the add tile, which getCount only adds for the owner or when the group
     * allows invites.
     */
    private View.OnClickListener addMemberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the usernames already in the group to the picker as a JSON array string under
            // 'usernameList', with 'deleteSelection' set to true; the picked names come back in
            // onActivityResult.
            JSONArray array = new JSONArray();
            for (GroupMember member : members) {
                array.put(member.username);
            }

            Intent intent = new Intent(getHostActivity(), IMPickPersonActivity.class);
            intent.putExtra("usernameList", array.toString());
            intent.putExtra("deleteSelection", true);
            // The stored requestCode is what lets onActivityResult recognise this result.
            startActivityForResult(intent, requestCode);
        }
    };

    /**
     * Click handler of the centre button, attached only after a successful load.
     */
    private View.OnClickListener chatListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When the launching intent says the screen was opened from the group chat, finishing
            // alone returns there; otherwise IMChatActivity is started first with the group id.
            boolean isChatting = getIntent().getExtras().getBoolean("isChatting", false);
            if (!isChatting) {
                Intent intent = new Intent(getHostActivity(), IMChatActivity.class);
                intent.putExtra("chatType", 2);
                intent.putExtra("userId", groupInfo.getGroupId());
                startActivity(intent);
            }
            // Finishes in both cases so this screen does not stay behind the chat.
            finish();
        }
    };

    /**
     * Owner-only editor for the group name, attached to nameView by loadGroupInfo.
     */
    private View.OnClickListener editNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The editor is prefilled with the shown name and fully selected, so typing replaces
            // it.
            final EditText input = new EditText(getHostActivity());
            input.setHint("必填");
            input.setText(nameView.getText().toString());
            input.selectAll();

            new AlertDialog.Builder(getHostActivity()).setMessage("修改群名").setView(input)
                    .setPositiveButton("修改", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 去掉首尾空格
                            final String newName = input.getText().toString().trim();

                            // 不允许使用空的名称
                            if (TextUtils.isEmpty(newName)) {
                                // An empty name after trimming gets an alert and no server call;
                                // the edit dialog has already closed, so the user taps the name
                                // again to retry.
                                new AlertDialog.Builder(getHostActivity()).setMessage("群名不能为空！")
                                    .setPositiveButton("知道了", null).create().show();

                                return;
                            }

                            // Indeterminate and cancelable: cancelling only hides the dialog,
                            // while the worker thread still runs and its result is still applied.
                            progressDialog = ProgressDialog.show(getHostActivity(), null, "正在修改，请稍候...", true,
                                    true);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Blocking server call, hence the worker thread; the
                                        // outcome travels through the shared fields because the UI
                                        // runnable runs later on the main thread.
                                        ImManagerHolder.getInstance().changeGroupName(groupId, newName);
                                        operationSucceeded = true;
                                    } catch (HyphenateException e) {
                                        e.printStackTrace();
                                        operationSucceeded = false;
                                        errorMessage = e.getMessage();
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            // On success the name view is set from the local value
                                            // without a reload, and a bare 'action_group_changed'
                                            // broadcast, without the extras notifyGroupChanged
                                            // adds, tells listeners the group changed.
                                            if (operationSucceeded) {
                                                LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(
                                                        new Intent("action_group_changed"));
                                                nameView.setText(newName);
                                            } else {
                                                // errorMessage holds the exception message captured
                                                // on the worker thread.
                                                new AlertDialog.Builder(getHostActivity())
                                                        .setMessage("修改失败！" + errorMessage)
                                                        .setPositiveButton("知道了", null).create().show();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }).setNeutralButton("取消", null).create().show();
        }
    };

    /**
     * Owner-only editor for the description, attached together with editNameListener.
     */
    private View.OnClickListener editIntroListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final EditText input = new EditText(getHostActivity());
            input.setHint("必填");
            input.setText(introView.getText().toString());
            input.selectAll();

            new AlertDialog.Builder(getHostActivity()).setMessage("修改群简介").setView(input)
                    .setPositiveButton("修改", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the name, the description is only trimmed and may be empty.
                            final String newIntro = input.getText().toString().trim();

                            progressDialog = ProgressDialog.show(getHostActivity(), null, "正在修改，请稍候...", true,
                                    true);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ImManagerHolder.getInstance().changeGroupDescription(groupId, newIntro);
                                        operationSucceeded = true;
                                    } catch (HyphenateException e) {
                                        e.printStackTrace();
                                        operationSucceeded = false;
                                        errorMessage = e.getMessage();
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            // Only the view is updated and no broadcast is sent;
                                            // an empty new description shows as empty text, not as
                                            // the placeholder loadGroupInfo uses.
                                            if (operationSucceeded) {
                                                introView.setText(newIntro);
                                            } else {
                                                new AlertDialog.Builder(getHostActivity())
                                                        .setMessage("修改失败！" + errorMessage)
                                                        .setPositiveButton("知道了", null).create().show();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }).setNeutralButton("取消", null).create().show();
        }
    };

    /**
     * Opens the user profile with permission flags derived from friendship alone: a friend may be
     * messaged, removed and blacklisted, anyone else may only be added as a friend.
     */
    private void showMemberDetail(GroupMember member) {
        Intent intent = new Intent(this, IMUserDetailActivity.class);

        boolean isFriend = ContactStore.getInstance().isFriend(getHostActivity(), member.username);
        intent.putExtra("username", member.username);
        intent.putExtra("canSendMsg", isFriend);
        intent.putExtra("canAddFriend", !isFriend);
        intent.putExtra("canRemove", isFriend);
        intent.putExtra("canBlacklist", isFriend);

        startActivity(intent);
    }

    /**
     * Adds the picked users to the group on a worker thread and, on success, appends them to the
     * grid as plain members as their profiles arrive.
     */
    private void inviteMembers(final String[] usernames) {
        progressDialog = ProgressDialog.show(IMGroupInfoActivity.this, null, "正在邀请，请稍候...", true, true);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The owner adds users directly; other members, who only reach this when the
                    // group allows invites, send invitations instead.
                    if (isOwner) {
                        ImManagerHolder.getInstance().addUsersToGroup(groupId, usernames);
                    } else {
                        // 邀请
                        ImManagerHolder.getInstance().inviteUsers(groupId, usernames);
                    }

                    // Unlike the name and description edits, errorMessage is not set here; the
                    // failure alert uses fixed text.
                    operationSucceeded = true;
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    operationSucceeded = false;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (operationSucceeded) {
                            // 添加到成员列表里面
                            UserInfoLoader.getInstance().loadUserInfos(getHostActivity(), usernames.length, new UserInfoLoader.HxIdProvider() {
                                @Override
                                public String getHxId(int index) {
                                    return usernames[index];
                                }
                            }, new UserInfoLoader.UserInfoCallback() {
                                @Override
                                public void onUserInfo(int index, UserInfo info) {
                                    GroupMember member = new GroupMember();
                                    member.username = usernames[index];
                                    // New entries are always plain members, even when the owner
                                    // added them directly.
                                    member.role = 0;

                                    // With no profile, nickName and avatarUrl stay as a new
                                    // GroupMember has them, instead of the failure placeholder
                                    // loadGroupInfo uses.
                                    if (null != info) {
                                        member.nickName = info.nickname;
                                        member.avatarUrl = info.avatarUrl;
                                    }

                                    members.add(member);
                                    memberAdapter.notifyDataSetChanged();
                                }
                            });

                            Toast.makeText(getHostActivity(), "邀请成功", Toast.LENGTH_LONG).show();
                        } else {
                            new AlertDialog.Builder(getHostActivity()).setMessage("邀请失败，请检查网络！")
                                    .setPositiveButton("知道了", null).create().show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Makes member the group owner on the server; local roles are not patched, because the screen
     * is rebuilt from the server afterwards.
     */
    private void transferOwner(final GroupMember member) {
        progressDialog = ProgressDialog.show(IMGroupInfoActivity.this, null, "正在转移群主身份，请稍候...", true, true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    ImManagerHolder.getInstance().changeOwner(groupInfo.getGroupId(), member.username);
                    operationSucceeded = true;
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    operationSucceeded = false;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        AlertDialog.Builder builder;
                        if (operationSucceeded) {
                            // The success dialog cannot be cancelled, so the user must press its
                            // button, whose reload recomputes isOwner, the edit listeners and
                            // every badge from the new server state.
                            builder = new AlertDialog.Builder(getHostActivity())
                                    .setMessage("操作成功，" + member.nickName + "成为新群主！")
                                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 这里需要重新拉取数据刷新界面
                                            loadGroupInfo();
                                        }
                                    }).setCancelable(false);
                        } else {
                            builder = new AlertDialog.Builder(getHostActivity()).setMessage("转移群主身份失败，请检查网络！")
                                    .setPositiveButton("知道了", null);
                        }

                        builder.create().show();
                    }
                });
            }
        }).start();
    }

    /**
     * Gives member admin rights on the server, then sets role 1 on the same GroupMember object
     * held in members, so the badge appears without a reload.
     */
    private void grantAdmin(final GroupMember member) {
        progressDialog = ProgressDialog.show(IMGroupInfoActivity.this, null, "正在赋予权限，请稍候...", true, true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    ImManagerHolder.getInstance().addGroupAdmin(groupInfo.getGroupId(), member.username);
                    operationSucceeded = true;
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    operationSucceeded = false;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (operationSucceeded) {
                            member.role = 1;
                            memberAdapter.notifyDataSetChanged();
                        } else {
                            new AlertDialog.Builder(getHostActivity()).setMessage("赋予权限失败，请检查网络！")
                                    .setPositiveButton("知道了", null).create().show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Mirror of grantAdmin: removes admin rights on the server, then sets the local role back to
     * 0, which drops the badge and changes the outcome of the kick rule in memberClickListener.
     */
    private void revokeAdmin(final GroupMember member) {
        progressDialog = ProgressDialog.show(IMGroupInfoActivity.this, null, "正在取消权限，请稍候...", true, true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    ImManagerHolder.getInstance().removeGroupAdmin(groupInfo.getGroupId(), member.username);
                    operationSucceeded = true;
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    operationSucceeded = false;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (operationSucceeded) {
                            member.role = 0;
                            memberAdapter.notifyDataSetChanged();
                        } else {
                            new AlertDialog.Builder(getHostActivity()).setMessage("取消权限失败，请检查网络！")
                                    .setPositiveButton("知道了", null).create().show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the group and its member names, rebuilds members, selfMember and isOwner on a worker
     * thread, then fills the views on the UI thread; it runs on create, on retry and after an
     * ownership transfer.
     */
    private void loadGroupInfo() {
        progressDialog = ProgressDialog.show(IMGroupInfoActivity.this, null, "加载群资料，请稍候...", true, true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // groupInfo is replaced before the member list is built; if either fetch
                    // throws, members, selfMember and isOwner keep their earlier values.
                    groupInfo = ImManagerHolder.getInstance().getGroupFromServer(groupId);

                    // The usernames of the plain members; the members field is filled below.
                    List<String> memberNames = ImManagerHolder.getInstance().fetchGroupMembers(groupId);
                    // A new list, filled here and then put in the field whole, replaces the old
                    // one, so the grid never reads a half-filled list and roles changed locally by
                    // earlier actions are dropped.
                    List<GroupMember> loaded = new ArrayList<GroupMember>();

                    // Example: owner 'a', admin list ['b'] and plain members ['c', 'd'] give
                    // [a(2), b(1), c(0), d(0)]; the owner is always first because it is added
                    // before the loops.
                    GroupMember member = new GroupMember();
                    member.username = groupInfo.getOwner();
                    member.role = 2;
                    loaded.add(member);

                    for (String admin : groupInfo.getAdminList()) {
                        member = new GroupMember();
                        member.username = admin;
                        member.role = 1;
                        loaded.add(member);
                    }

                    for (String m : memberNames) {
                        member = new GroupMember();
                        member.username = m;
                        member.role = 0;
                        loaded.add(member);
                    }

                    // Finds the current user in the new list; the first match wins, and with no
                    // match selfMember keeps its earlier value.
                    for (GroupMember m : loaded) {
                        if (m.username.equals(ImManagerHolder.getInstance().getCurrentUsername())) {
                            selfMember = m;
                            break;
                        }
                    }
                    IMGroupInfoActivity.this.members = loaded;

                    // Ownership is decided by comparing usernames with the server's owner field,
                    // not by selfMember's role.
                    if (groupInfo.getOwner().equals(ImManagerHolder.getInstance().getCurrentUsername())) {
                        isOwner = true;
                    } else {
                        isOwner = false;
                    }

                    operationSucceeded = true;
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    operationSucceeded = false;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // The UI runnable reads the members field.
                        if (operationSucceeded) {
                            nameView.setText(groupInfo.getGroupName());
                            if (TextUtils.isEmpty(groupInfo.getDescription())) {
                                introView.setText("（暂无群简介）");
                            } else {
                                introView.setText(groupInfo.getDescription());
                            }

                            // 加载群成员昵称和头像
                            UserInfoLoader.getInstance().loadUserInfos(getHostActivity(), members.size(), new UserInfoLoader.HxIdProvider() {
                                @Override
                                public String getHxId(int index) {
                                    return members.get(index).username;
                                }
                            }, new UserInfoLoader.UserInfoCallback() {
                                @Override
                                public void onUserInfo(int index, UserInfo info) {
                                    if (null != info) {
                                        members.get(index).nickName = info.nickname;
                                        members.get(index).avatarUrl = info.avatarUrl;
                                    } else {
                                        members.get(index).nickName = "（获取失败）";
                                        members.get(index).avatarUrl = "";
                                    }

                                    // The grid is refreshed only from the callback for the last
                                    // index, not once per member.
                                    if (index == members.size() - 1) {
                                        memberAdapter.notifyDataSetChanged();
                                    }
                                }
                            });

                            // 显示聊天按钮
                            actionButton.setVisibility(View.VISIBLE);
                            // The centre button becomes the chat button only after a successful
                            // load, since chatListener reads groupInfo.
                            actionButton.setOnClickListener(chatListener);
                            actionButton.setSelected(true);
                            actionButton.setText("聊天");

                            // Name and description can only be edited by the owner. These
                            // listeners are attached only on a successful load, and taken off
                            // when the user no longer owns the group.
                            if (isOwner) {
                                nameView.setOnClickListener(editNameListener);
                                introView.setOnClickListener(editIntroListener);
                            } else {
                                nameView.setOnClickListener(null);
                                introView.setOnClickListener(null);
                            }

                            // 右上角更多菜单可以显示
                            titleBar.getRightLayout().setVisibility(View.VISIBLE);
                        } else {
                            // On failure the user chooses between running the whole load again and
                            // leaving the screen; the views keep whatever an earlier load put
                            // there.
                            new AlertDialog.Builder(getHostActivity()).setMessage("获取资料失败，请检查网络！")
                                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            loadGroupInfo();
                                        }
                                    }).setNegativeButton("退出", new DialogInterface.OnClickListener() {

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

    /**
     * Removes member from the group on the server and, on success, drops that same object from
     * members; the kick entry is shown only to higher-ranked viewers, but the server can still
     * refuse, which the failure text allows for.
     */
    private void removeMember(final GroupMember member) {
        progressDialog = ProgressDialog.show(IMGroupInfoActivity.this, null, "正在踢人，请稍候...", true, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ImManagerHolder.getInstance().removeUserFromGroup(groupInfo.getGroupId(), member.username);
                    operationSucceeded = true;
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    operationSucceeded = false;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (operationSucceeded) {
                            members.remove(member);
                            memberAdapter.notifyDataSetChanged();
                        } else {
                            new AlertDialog.Builder(getHostActivity())
                                    .setMessage("踢人失败，原因可能：1.网络访问失败，2.您没有踢人权限。")
                                    .setPositiveButton("知道了", null).create()
                                    .show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Dissolves the group on the server after the confirmation in groupActionListener; on success
     * it broadcasts the change and closes the screen.
     */
    private void destroyGroup() {
        progressDialog = ProgressDialog.show(this, null, "正在解散群组，请稍候...", true, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ImManagerHolder.getInstance().destroyGroup(groupInfo.getGroupId());
                    operationSucceeded = true;
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    operationSucceeded = false;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (operationSucceeded) {
                            notifyGroupChanged();
                            finish();
                        } else {
                            new AlertDialog.Builder(getHostActivity()).setMessage("解散失败，请检查网络")
                                    .setPositiveButton("知道了", null).create().show();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Same flow as destroyGroup for a user leaving: server call, broadcast, then finish so the
     * screen does not keep showing the group.
     */
    private void leaveGroup() {
        progressDialog = ProgressDialog.show(this, null, "正在退出群组，请稍候...", true, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ImManagerHolder.getInstance().leaveGroup(groupInfo.getGroupId());
                    operationSucceeded = true;
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    operationSucceeded = false;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (operationSucceeded) {
                            notifyGroupChanged();
                            finish();
                        } else {
                            new AlertDialog.Builder(getHostActivity()).setMessage("退出失败，请检查网络")
                                    .setPositiveButton("知道了", null).create().show();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Broadcasts 'action_group_changed' within the app with an 'action' extra of 16 and the group
     * id under 'id'; used after dissolving or leaving, while the name edit sends the same action
     * without extras.
     */
    private void notifyGroupChanged() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("action_group_changed");
        intent.putExtra("action", 16);
        intent.putExtra("id", groupId);
        lbm.sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker request started by addMemberListener is handled, and only when it
        // returns RESULT_OK.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                // 获得选择成员的环信用户id列表
                String returnStr = data.getExtras().getString("retArray");

                try {
                    // 'retArray' holds a JSON array of usernames, e.g. ["u1","u2"] becomes {"u1",
                    // "u2"}, which is passed whole to inviteMembers; malformed JSON is only logged
                    // and nobody is invited.
                    JSONArray array = new JSONArray(returnStr);
                    String[] usernames = new String[array.length()];
                    for (int i = 0; i < array.length(); ++i) {
                        usernames[i] = array.getString(i);
                    }

                    inviteMembers(usernames);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_group_info);

        // FinalBitmap loads member avatars from their URLs in getView.
        imageLoader = FinalBitmap.create(this);

        titleBar = (EaseTitleBar) findViewById(R.id.easeTitleBar);
        // Hidden until loadGroupInfo succeeds, because the menu behind it depends on isOwner and
        // groupInfo.
        titleBar.getRightLayout().setVisibility(View.INVISIBLE);

        nameView = (TextView) findViewById(R.id.tvName);
        introView = (TextView) findViewById(R.id.tvIntroduction);
        actionButton = (Button) findViewById(R.id.btnCenter);
        memberGrid = (GridView) findViewById(R.id.gridview);
        // The adapter is attached before any data exists; getCount returns 0 while groupInfo and
        // members are both null.
        memberGrid.setAdapter(memberAdapter);

        // groupId must be set before loadGroupInfo, which passes it to its server calls.
        groupId = getIntent().getExtras().getString("groupId");
        loadGroupInfo();

        titleBar.setRightLayoutClickListener(groupActionListener);
    }

    /**
     * Cached child views of one grid cell, stored as the cell's tag by getView.
     */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView nickName;
    }

}
