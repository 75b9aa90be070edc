package com.aliyun.svideo.sdk.external.struct.common;

/** Stand-in for the Aliyun short-video SDK's setting of the video quality (not the real SDK); the values the app uses. */
public enum VideoQuality {
    HD
}
