/*
 * Stores push messages in a SQLite table, with one row per user id and type written by
 * saveMessage. Each row holds the latest content, a counter and a closed flag. saveMessage
 * replaces the content, raises the counter and resets the flag. setClosedState and
 * clearClosedState set the flag, markAsRead zeroes the counter, and queryMessages reads a user's
 * rows back as MessageItem objects. Every public data method returns at once for an empty user id
 * and otherwise opens one shared writable database on first use.
 */
package com.briveno.wukongzhujiao.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.logutil.AppLogger;

import java.util.ArrayList;

public class MessageDbHelper extends SQLiteOpenHelper {
    /** 数据库名 */
    private static final String DATABASE_NAME = "boss.db";
    /** 数据库版本 */
    private static final int DATABASE_VERSION = 2;
    /** 表名 */
    private static final String TABLENAME = "usertable";
    /** 自增主键 */
    private static final String COLUMN_ID = "id";
    /** 用户名 */
    private static final String COLUMN_NAME = "name";
    /** 具体消息体格式  */
    private static final String COLUMN_CONTENT = "content";
    /** 类型  */
    private static final String COLUMN_TYPE = "type";
    /** 是否已读  */
    private static final String COLUMN_READ = "read";
    /** 应用程序是否死掉  */
    private static final String COLUMN_CLOSED = "inClosed";
    /** 时间  */
    private static final String COLUMN_TIME = "time";
    /** 用户id  */
    private static final String COLUMN_UID = "uid";
    /** 密码 */
    private static final String COLUMN_PSW = "psw";


    /**
     * Opened on first use and then reused for the helper's lifetime; nothing here closes it.
     */
    private SQLiteDatabase database ;
    private static MessageDbHelper instance;


    private MessageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns one shared helper. It keeps the application context of the first call's context.
     */
    public static MessageDbHelper getInstance(Context context){
        // The check is repeated inside the lock so that two threads arriving together create only
        // one helper.
        if(instance == null){
            synchronized (MessageDbHelper.class){
                if(instance == null){
                    instance = new MessageDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void openDatabase() {
        if(database == null){
            // Uses the singleton, which exists because the constructor is private and instances
            // come only from getInstance.
            database = instance.getWritableDatabase();
        }

    }


    /**
     * 根据用户查询数据库消息
     */
    public ArrayList<MessageItem> queryMessages(String uid){

        ArrayList<MessageItem> messageItems = new ArrayList<>();

        if(TextUtils.isEmpty(uid))
            return messageItems;

        openDatabase() ;

        // An empty column array selects every column, so the getColumnIndex lookups below resolve.
        Cursor cursor = database.query(TABLENAME,new String[]{},COLUMN_UID + " =?",new String[]{uid},null,null,null);

        while (cursor.moveToNext()){

            String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));

            // Rows with empty content are skipped and not returned.
            if(TextUtils.isEmpty(content))
                continue;

            MessageItem messageItem = new MessageItem();

            int isRead = cursor.getInt(cursor.getColumnIndex(COLUMN_READ));
            String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
            int isClosed = cursor.getInt(cursor.getColumnIndex(COLUMN_CLOSED));

            // type must be a decimal integer string, or Integer.valueOf throws.
            messageItem.setType(Integer.valueOf(type));
            // read holds saveMessage's counter; for example three saves with no markAsRead between
            // them give 3.
            messageItem.setRead(isRead);
            messageItem.setInClosed(isClosed);
            messageItem.setContent(content);
            messageItems.add(messageItem);

        }

        cursor.close();
        return messageItems;

    }

    /**
     * 根据某个用户的某个信息进行已读操作
     */
    public void markAsRead(String uid,String type){

        if(TextUtils.isEmpty(uid))
            return;

        openDatabase();

        ContentValues contentValues = new ContentValues();
        // Zero resets the counter that saveMessage increments, so the next save stores 1.
        contentValues.put(COLUMN_READ,0);
        database.update(TABLENAME, contentValues, COLUMN_UID + " =? and "+COLUMN_TYPE+" =?", new String[]{uid, type});

    }

    /**
     * 设置指定用户和指定类型消息的状态
     */
    public void setClosedState(String uid,String type,int flag){

        if(TextUtils.isEmpty(uid))
            return;

        openDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CLOSED,flag);
        AppLogger.log("=======emptyOne=====", "----改--APP是否活着 改="+flag);
        // Only existing rows change; no row is created when none matches.
        database.update(TABLENAME, contentValues, COLUMN_UID + " =? and "+COLUMN_TYPE+" =?", new String[]{uid, type});

    }

    /**
     * 向某个用户的指定类型消息插入新的数据库储存
     */
    public void saveMessage(String msg,String uid,String type){

        if(TextUtils.isEmpty(uid))
            return;

        openDatabase();

        // Finds this user's row of this type; if several matched, the loop keeps the last one's
        // counter and id.
        Cursor cursor = database.query(TABLENAME,new String[]{},COLUMN_UID + " =? and "+COLUMN_TYPE+"=?",new String[]{uid,type},null,null,null);

        int lastRead = 0;
        int keyId = -1;

        while (cursor.moveToNext()){

            lastRead = cursor.getInt(cursor.getColumnIndex(COLUMN_READ));
            keyId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));

        }

        cursor.close();

        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTENT,msg);
        values.put(COLUMN_UID,uid);
        values.put(COLUMN_TYPE,type);
        // Example: with no row, lastRead is 0 and 1 is stored; with an existing count of 2, 3 is
        // stored.
        values.put(COLUMN_READ,lastRead +1);
        // A new save always resets the closed flag to 0.
        values.put(COLUMN_CLOSED,0);

        if(keyId == -1){
            database.insert(TABLENAME,null,values);
        }else {
            values.put(COLUMN_ID,keyId);
            AppLogger.log("SQLiteBaseHelper","插入id ="+keyId);
            // SQLite REPLACE deletes the row with this id and inserts the new values, so columns
            // not set here (name, psw, time) become null.
            database.replace(TABLENAME,null,values);
        }



        AppLogger.log("SQLiteBaseHelper", "数据库插入成功");

    }

    /**
     * 根据某个用户的某个信息重置应用被杀的状态
     */
    public void clearClosedState(String uid,String type){

        if(TextUtils.isEmpty(uid))
            return;

        openDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CLOSED, 0);
        AppLogger.log("=======emptyZero=====","----改0");
        database.update(TABLENAME, contentValues, COLUMN_UID + " =? and "+COLUMN_TYPE+" =?", new String[]{uid, type});

    }




    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String SQL_CREATE_USERS = "create table " + TABLENAME + " (" +
                COLUMN_ID + " "+"integer primary key autoincrement," +
                COLUMN_NAME + " text, "+
                COLUMN_UID + " text, "+
                COLUMN_PSW + " text, "+
                COLUMN_CONTENT + " text, "+
                COLUMN_TYPE + " text, "+
                COLUMN_READ +" int, "+
                COLUMN_CLOSED + " int, "+
                COLUMN_TIME + " long)";


        sqLiteDatabase.execSQL(SQL_CREATE_USERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Any version change drops the table, so all stored messages are lost.
        sqLiteDatabase.execSQL("drop table if exists " + TABLENAME);

        onCreate(sqLiteDatabase);

    }
}
