/*
 * Plain holder for one row read by MessageDbHelper.queryMessages: the numeric type, the JSON
 * content string, the save counter as read, and the closed flag as inClosed.
 */
package com.briveno.wukongzhujiao.store;

public class MessageItem {

    int type;
    String content;
    /**
     * A count of saves since the last markAsRead, not a yes-or-no flag.
     */
    int read;
    int inClosed;


    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getRead() {
        return read;
    }

    public void setInClosed(int inClosed) {
        this.inClosed = inClosed;
    }

    public int getInClosed() {
        return inClosed;
    }
}
