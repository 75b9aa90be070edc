package com.alibaba.sdk.android.push.notification;

/** Stand-in for the Aliyun push SDK's pass-through message (not the real SDK); the stand-in push sends none. */
public class CPushMessage {
}
