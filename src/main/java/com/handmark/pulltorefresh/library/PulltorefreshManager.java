/*
 * Process-wide singleton that remembers, in its own private SharedPreferences file, which drawable
 * the loading animation should use. setDrawableId writes the id, and getLoadingAnimation reads it
 * back, inflating the library's loading_animation when nothing is stored.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;

public class PulltorefreshManager {

    private static PulltorefreshManager instance;

    public synchronized static PulltorefreshManager getInstance(){
        if(instance==null){
            instance=new PulltorefreshManager();
        }
        return instance;
    }

    /**
     * The stored id must name an animation-list drawable, because the result is cast to
     * AnimationDrawable.
     */
    public AnimationDrawable getLoadingAnimation(Context context){
        SharedPreferences sharedPreferences= context.getSharedPreferences("com.handmark.pulltorefresh.library.PulltorefreshManager",Context.MODE_PRIVATE);
        int drawableId=sharedPreferences.getInt("drawableId",0);
        // Zero is getInt's default here, so it means no id was ever saved.
        if(drawableId==0){
            drawableId=R.drawable.loading_animation;
           return (AnimationDrawable)context.getResources().getDrawable(drawableId);
        }
        else{
            return (AnimationDrawable)context.getResources().getDrawable(drawableId);
        }
    }
    public void setDrawableId(Context context,int drawableId){
        SharedPreferences sharedPreferences= context.getSharedPreferences("com.handmark.pulltorefresh.library.PulltorefreshManager",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt("drawableId",drawableId);
        editor.commit();
    }

}
