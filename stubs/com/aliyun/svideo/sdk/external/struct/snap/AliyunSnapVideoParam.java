package com.aliyun.svideo.sdk.external.struct.snap;

import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Stand-in for the Aliyun short-video SDK's recorder and crop settings (not the real SDK): the settings by name.
 * The stand-in recorder and crop (AliyunVideoRecorder, AliyunVideoCropActivity) hand back a file already on the
 * device, so nothing reads them.
 */
public class AliyunSnapVideoParam implements Serializable {
    /**
     * Each Builder setter only stores its value under a name in this map, and nothing reads it
     * back, whereas the SDK's param exposes every setting through getters for its recorder and
     * crop screens.
     */
    final HashMap<String, Serializable> settings = new HashMap<String, Serializable>();

    public static class Builder {
        private final AliyunSnapVideoParam param = new AliyunSnapVideoParam();

        private Builder set(String name, Serializable value) {
            param.settings.put(name, value);
            return this;
        }

        public Builder setResolutionMode(int v) { return set("resolutionMode", v); }
        public Builder setRatioMode(int v) { return set("ratioMode", v); }
        public Builder setRecordMode(int v) { return set("recordMode", v); }
        public Builder setBeautyLevel(int v) { return set("beautyLevel", v); }
        public Builder setBeautyStatus(boolean v) { return set("beautyStatus", v); }
        public Builder setCameraType(CameraType v) { return set("cameraType", v); }
        public Builder setFlashType(FlashType v) { return set("flashType", v); }
        public Builder setNeedClip(boolean v) { return set("needClip", v); }
        public Builder setMaxDuration(int v) { return set("maxDuration", v); }
        public Builder setMinDuration(int v) { return set("minDuration", v); }
        public Builder setVideoQuality(VideoQuality v) { return set("videoQuality", v); }
        public Builder setGop(int v) { return set("gop", v); }
        public Builder setVideoCodec(VideoCodecs v) { return set("videoCodec", v); }
        public Builder setFrameRate(int v) { return set("frameRate", v); }
        public Builder setCropMode(VideoDisplayMode v) { return set("cropMode", v); }
        public Builder setSortMode(int v) { return set("sortMode", v); }
        public Builder setNeedRecord(boolean v) { return set("needRecord", v); }
        public Builder setCropUseGPU(boolean v) { return set("cropUseGPU", v); }

        public AliyunSnapVideoParam build() {
            return param;
        }
    }
}
