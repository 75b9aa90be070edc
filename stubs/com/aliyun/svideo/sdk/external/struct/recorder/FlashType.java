package com.aliyun.svideo.sdk.external.struct.recorder;

/** Stand-in for the Aliyun short-video SDK's setting of the flash mode (not the real SDK); the values the app uses. */
public enum FlashType {
    ON
}
