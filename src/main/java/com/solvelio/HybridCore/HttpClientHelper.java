/*
 * Sends GET or POST requests through OkGo and passes either the response body or the exception
 * text to a ResultListener. The short overload forwards to the full one with null params and null
 * headers, so the default headers apply. Each request is tagged with the caller's context, which
 * lets OkGo group requests by that context.
 */
package com.solvelio.HybridCore;

import android.content.Context;
import android.util.Log;

import com.solvelio.callback.ResultListener;
import com.loopj.android.http.AsyncHttpClient;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

/**
 * 网络请求帮助类
 */
public class HttpClientHelper {

    private static AsyncHttpClient asyncHttpClient;

    public static void request(final Context cxt, final String method, String url, final ResultListener listener) {
        HttpClientHelper.request(cxt, method, url, null, null, listener);
    }

    /**
     * The method must be exactly "get" or "post" in lower case. Any other value sends nothing and
     * never calls the listener, and a null method throws before any request is built.
     */
    public static void request(final Context cxt, final String method, final String url, HttpParams params, HttpHeaders headers, final ResultListener callBackListener) {
        // The defaults apply only when no headers are passed. A caller's own headers replace all
        // three defaults rather than being merged with them.
        if (headers == null) {
            headers = new HttpHeaders();
            headers.put("Accept", "application/json");
            headers.put("Accept-Language", "zh-CN");
            headers.put("Referer", "http://app.example");
        }

        if (params != null) {
            Log.e("HTTP=", "post params =" + params.toString());
        }

        if (method.equals("get")) {

            GetRequest getRequest = OkGo.get(url).tag(cxt);

            getRequest.params(params);

            getRequest.headers(headers);

            getRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String result = response.body();
                    Log.e("HTTP= get", " Response =" + result);
                    callBackListener.onSuccess(result);
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // onFailure fires only when the error carries an exception. Without one, the
                    // listener gets no callback at all.
                    if (response.getException() != null) {
                        callBackListener.onFailure(response.getException().toString());
                    }
                }
            });
        }

        else if (method.equals("post")) {

            PostRequest postRequest = OkGo.post(url).tag(cxt);


            postRequest.params(params);

            postRequest.headers(headers);

            // The POST branch mirrors the GET one, except that the listener is called before the
            // body is logged.
            postRequest.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String result = response.body();

                            callBackListener.onSuccess(result);
                            Log.e("HTTP= post", " Response =" + result);
                        }

                        @Override
                        public void onError(Response<String> response) {
                            // Same rule as the GET branch: with no exception, no failure callback
                            // is made.
                            if (response.getException() != null) {
                                callBackListener.onFailure(response.getException().toString());
                            }
                        }
                    });

        }
    }
}
