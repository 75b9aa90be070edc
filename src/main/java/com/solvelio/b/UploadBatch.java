package com.solvelio.b;

import java.util.ArrayList;
import java.util.List;

public class UploadBatch {
    public String path;
    public String name;
    public String mimeType;
    public List<UploadItem> items;

    public UploadBatch() {
        items = new ArrayList<>();
    }
}
