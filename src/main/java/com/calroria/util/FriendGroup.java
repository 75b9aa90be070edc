/*
 * Buckets users into index groups by the first letter of their nickname and sorts the buckets.
 * LetterResolver maps a name's first character to an upper-case letter through its pinyin. It
 * gives "#" for empty names, leading digits and anything that yields no A–Z letter. groupByLetter
 * keys a map by that letter so each letter gets one group, keeps first-seen order inside each
 * group, and then sorts the groups alphabetically with "#" last.
 */
package com.calroria.util;

import android.text.TextUtils;

import com.hyphenate.util.HanziToPinyin;
import com.calroria.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendGroup {

    /**
     * Upper-case A–Z or "#"; every member of the group resolved to it.
     */
    public String letter;
    public List<UserInfo> members = new ArrayList<>();

    private static final class LetterResolver {
        String resolve(String name) {
            if (TextUtils.isEmpty(name)) {
                return "#";
            }
            String sortIndex;
            if (Character.isDigit(name.toLowerCase().charAt(0))) {
                sortIndex = "#";
            } else {
                ArrayList<HanziToPinyin.Token> pinYins;
                // Only the first character is converted, and the first letter of its first pinyin
                // token becomes the index.
                pinYins = HanziToPinyin.getInstance().get(name.substring(0, 1));
                if (pinYins != null && pinYins.size() > 0 && pinYins.get(0).target.length() > 0) {
                    sortIndex = pinYins.get(0).target.substring(0, 1).
                            toUpperCase();
                    // A token starting with something other than A–Z, such as punctuation, falls
                    // back to "#".
                    if (sortIndex.charAt(0) < 'A' || sortIndex.charAt(0) > 'Z') {
                        sortIndex = "#";
                    }
                } else {
                    sortIndex = "#";
                }
            }
            return sortIndex;
        }
    }

    public static String getSortLetter(String name) {
        String letterString = "#";
        if(!TextUtils.isEmpty(name)){
            letterString = new FriendGroup.LetterResolver().resolve(name);
        }
        if (letterString.equals("#") && !TextUtils.isEmpty(name)) {
            letterString = new FriendGroup.LetterResolver().resolve(name);
        }
        return letterString;
    }
    
    public static List<FriendGroup> groupByLetter(List<UserInfo> contactItems){
        
        Map<String, FriendGroup> groupMap = new HashMap<>();
        final List<FriendGroup> groupList = new ArrayList<>();
        
        for (UserInfo user : contactItems) {
            String letterString = getSortLetter(user.nickname);
            FriendGroup group = groupMap.get(letterString);
            if (group == null) {
                group = new FriendGroup();
                group.letter = letterString;
                group.members.add(user);
                groupMap.put(group.letter, group);
                groupList.add(group);
            } else {
                group.members.add(user);
            }
        }
        
        Collections.sort(groupList, new Comparator<FriendGroup>() {

            @Override
            public int compare(FriendGroup group1, FriendGroup group2) {
                // Example: groups Z, #, A sort to A, Z, #. "#" is forced to the end only when the
                // letters differ; otherwise plain string order decides.
                if (!group1.letter.equals(group2.letter)) {
                    if ("#".equals(group1.letter)) {
                        return 1;
                    } else if ("#".equals(group2.letter)) {
                        return -1;
                    }
                }
                return group1.letter.compareTo(group2.letter);
            }
        });


        
        return groupList;
    }

}
