/*
 * Keeps one set of group ids in private shared preferences under a single key, behind a lazily
 * created singleton. saveAtGroups replaces the whole set and applies it in the background;
 * getAtGroups returns null until a set has been saved.
 */
package com.calroria.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.calroria.ui.UiContextProvider;

import java.util.Set;

/**
 * 存储所有被@的群 用sp
 */
public class AtMessageStore {

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private static AtMessageStore instance;

	@SuppressLint("CommitPrefEdits")
	private AtMessageStore(){
		preferences = UiContextProvider.getInstance().getContext().getSharedPreferences( "EM_SP_AT_MESSAGE" , Context.MODE_PRIVATE);
		// One editor is created here and reused by every later save.
		editor = preferences.edit();
	}

	public synchronized static AtMessageStore getInstance(){
		if(instance == null){
			instance = new AtMessageStore();
		}
		return instance;
	}
	
	public void saveAtGroups(Set<String> atGroupsList ){
		editor.remove("AT_GROUPS");
		editor.putStringSet("AT_GROUPS", atGroupsList);
		editor.apply();
	}
	public Set<String> getAtGroups(){
		return preferences.getStringSet("AT_GROUPS", null);
	}
}
