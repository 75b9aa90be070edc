/*
 * Serves only as the enum's enclosing type and holds no state.
 */
package com.calroria.model;

/**
 * Holds the download states that the file-carrying bodies report.
 */
public class IMFileMessageBody {
    public enum IMDownloadStatus {
        DOWNLOADING, SUCCESSED, FAILED, PENDING
    }
}
