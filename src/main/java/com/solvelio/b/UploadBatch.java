/*
 * Plain data holder that groups upload items under one bucket name, id and cover path.
 */
package com.solvelio.b;

import java.util.ArrayList;
import java.util.List;

public class UploadBatch {
    public String bucketName;
    public String bucketId;
    public String coverPath;
    public List<UploadItem> items;

    public UploadBatch() {
        items = new ArrayList<>();
    }
}
