package com.alibaba.sdk.android.push;

/** Stand-in for the Aliyun push SDK's result callback (not the real SDK): a call's success or its failure code. */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
