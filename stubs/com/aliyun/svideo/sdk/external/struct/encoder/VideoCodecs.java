package com.aliyun.svideo.sdk.external.struct.encoder;

/** Stand-in for the Aliyun short-video SDK's setting of the video codec (not the real SDK); the values the app uses. */
public enum VideoCodecs {
    H264_HARDWARE
}
