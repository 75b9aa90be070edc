/*
 * Stores friend names as a string set in private preferences and reads them back as a sorted list.
 * The one shared instance holds no state of its own.
 */
package com.calroria.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the last friend list read from the server in preferences ("IM_CONTACTS").
 */
public class ContactStore {
    private static ContactStore instance;

    public static synchronized ContactStore getInstance() {
        if (instance == null) {
            instance = new ContactStore();
        }
        return instance;
    }

    public void saveContacts(Context context, List<String> contacts) {
        // The names are stored as a set, so duplicates collapse and order is lost: ["b","a","b"]
        // is kept as {a, b}.
        context.getSharedPreferences("IM_CONTACTS", Context.MODE_PRIVATE).edit()
                .putStringSet("CONTACTS", new HashSet<>(contacts)).apply();
    }

    /** The stored friend names, sorted; empty before the first read from the server. */
    public List<String> getContactNames(Context context) {
        // The set is copied into a new list, so sorting leaves the set returned by preferences
        // untouched.
        List<String> names = new ArrayList<>(context.getSharedPreferences("IM_CONTACTS", Context.MODE_PRIVATE)
                .getStringSet("CONTACTS", new HashSet<String>()));
        Collections.sort(names);
        return names;
    }

    public boolean isFriend(Context context, String username) {
        return getContactNames(context).contains(username);
    }
}
