// Stand-in for OkGo's HttpParams (see com.lzy.okgo.OkGo): form values and files of a request; a key holds one value.
package com.lzy.okgo.model;

import java.io.File;
import java.util.LinkedHashMap;

public class HttpParams {

    /**
     * Real OkGo's maps hold a list per key, so a key may repeat.
     */
    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<String, String>();
    public final LinkedHashMap<String, File> fileParamsMap = new LinkedHashMap<String, File>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParamsMap.put(key, value);
        }
    }

    public void put(String key, File file) {
        if (key != null && file != null) {
            fileParamsMap.put(key, file);
        }
    }

    public void put(HttpParams params) {
        if (params != null) {
            urlParamsMap.putAll(params.urlParamsMap);
            fileParamsMap.putAll(params.fileParamsMap);
        }
    }

    @Override
    public String toString() {
        return urlParamsMap + " files=" + fileParamsMap;
    }
}
