/*
 * Plain record for one pickable file, with its bucket fields and a selection flag that starts as
 * false.
 */
package com.solvelio.b;

public class UploadItem {
    public String path;
    public String id;
    public String dateTaken;
    public String thumbPath;
    public String fileKey;
    public String bucketName;
    public String bucketId;

    public boolean selected = false;
}
