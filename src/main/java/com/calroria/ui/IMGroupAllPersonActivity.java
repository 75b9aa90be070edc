/*
 * Shows a group's members in a grid built from a JSON array in the paramArray extra, plus one
 * trailing cell. onCreate parses each object's username, avatar, nickname and power fields into
 * GroupMember objects. The anonymous adapter maps grid positions onto that list and returns null
 * past its end, so the last cell draws as an add-person tile. Members whose role is 2 or 1 get a
 * badge drawable beside their name.
 */
package com.calroria.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calroria.R;
import com.calroria.model.GroupMember;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看所有成员
 */
public class IMGroupAllPersonActivity extends IMBaseActivity {

    GridView gridView;
    FinalBitmap imageLoader;

    List<GroupMember> members;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_group_all_person);
        imageLoader = FinalBitmap.create(this);

        gridView = (GridView) findViewById(R.id.gridview);
        // The adapter is set before parsing; while members is null, the grid shows the single add
        // cell.
        gridView.setAdapter(memberAdapter);

        String paramArray = getIntent().getExtras().getString("paramArray");

        JSONArray array;
        // A malformed array or a missing field ends parsing in the catch. Members added so far
        // stay in the list, but notifyDataSetChanged is not reached.
        try {
            array = new JSONArray(paramArray);
            members = new ArrayList<GroupMember>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject target = array.getJSONObject(i);
                GroupMember member = new GroupMember();
                member.username = target.getString("username");
                member.avatarUrl = target.getString("avatar");
                member.nickName = target.getString("nickname");
                // The power field becomes the role that getView checks for the badge.
                member.role = target.getInt("power");

                members.add(member);
            }
            memberAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private BaseAdapter memberAdapter = new BaseAdapter() {

        // Returns null for any position at or past members.size(), which is how getView recognises
        // the trailing add cell.
        public GroupMember getMemberAt(int position) {
            if (members != null && position < members.size())
                return members.get(position);
            else
                return null;
        }

        @Override
        public int getCount() {
            // One more than the member count, for the add cell. For example, three members give
            // four cells, and position 3 maps to null.
            if (members == null)
                return 1;
            else
                return members.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getMemberAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getHostActivity()).inflate(
                        R.layout.grid_item_group_person, null);
            }

            // The holder is kept in the view tag, so recycled cells skip findViewById.
            ViewHolder mHolder = (ViewHolder) convertView.getTag();
            if (mHolder == null) {
                mHolder = new ViewHolder();
                mHolder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                mHolder.nickName = (TextView) convertView.findViewById(R.id.tvNickName);

                convertView.setTag(mHolder);
            }

            final GroupMember item = getMemberAt(position);

            if (item == null) {
                mHolder.nickName.setText("添加人员");
                mHolder.avatar.setImageResource(R.drawable.icon_add_group_person);
                // Clears any badge left on a recycled cell that last showed an owner or admin.
                mHolder.nickName.setCompoundDrawables(null,null,null,null);
            } else {
                imageLoader.display(mHolder.avatar, item.avatarUrl);
                mHolder.nickName.setText(item.nickName);
                Drawable drawable = null;
                // Role 2 gets the im_group_owner badge and role 1 gets im_group_admin; any other
                // role gets none.
                if (item.role == 2) {
                    drawable = getResources().getDrawable(R.drawable.im_group_owner);
                } else if (item.role == 1) {
                    drawable = getResources().getDrawable(R.drawable.im_group_admin);
                }
                // setCompoundDrawables draws nothing without bounds, so the badge is sized to its
                // minimum width and height. A null drawable clears the badge.
                if (drawable != null)
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

                mHolder.nickName.setCompoundDrawables(drawable, null, null, null);
            }

            return convertView;

        }

    };

    private View.OnClickListener emptyClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    private static class ViewHolder {
        ImageView avatar;
        TextView nickName;
    }

}
