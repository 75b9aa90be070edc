package com.aliyun.vod.common.httpfinal;

/**
 * Stand-in for the Aliyun short-video SDK's HTTP setup (not the real SDK). The stand-in recorder and crop make no
 * requests, so there is nothing to set up.
 */
public class QupaiHttpFinal {
    private static final QupaiHttpFinal instance = new QupaiHttpFinal();

    public static QupaiHttpFinal getInstance() {
        return instance;
    }

    public void initOkHttpFinal() {
    }
}
