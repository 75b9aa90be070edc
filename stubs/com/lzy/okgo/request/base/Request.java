// Stand-in for OkGo's Request (see com.lzy.okgo.OkGo): collects url, tag, params and headers, then runs the call on
// OkGo's okhttp3 client, retrying failed connections OkGo's retry count times.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;
    protected final HttpParams params = new HttpParams();
    protected final HttpHeaders headers = new HttpHeaders();

    protected Request(String url) {
        this.url = url;
    }

    protected abstract okhttp3.Request.Builder build();

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(HttpParams params) {
        this.params.put(params);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(HttpHeaders headers) {
        this.headers.put(headers);
        return (R) this;
    }

    /**
     * Only a StringCallback is accepted here, where OkGo's execute takes a callback of any type T;
     * there is also no cache mode, and the retry count is always read from OkGo rather than set
     * per request.
     */
    @SuppressWarnings("unchecked")
    public void execute(final StringCallback callback) {
        final OkGo okGo = OkGo.getInstance();
        okhttp3.Request.Builder builder;
        try {
            builder = build();
        } catch (RuntimeException e) {
            callback.onError(new Response<String>(null, e));
            return;
        }
        HttpHeaders all = new HttpHeaders();
        all.put(okGo.getCommonHeaders());
        all.put(headers);
        for (Map.Entry<String, String> e : all.headersMap.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        final okhttp3.Request request = builder.tag(tag).build();
        callback.onStart((Request<String, ? extends Request>) this);
        okGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
            private int tries;

            @Override
            public void onFailure(Call call, IOException e) {
                if (tries++ < okGo.getRetryCount() && !call.isCanceled()) {
                    okGo.getOkHttpClient().newCall(request).enqueue(this);
                } else {
                    deliver(callback, new Response<String>(null, e));
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    String body = response.body().string();
                    Throwable error = response.isSuccessful() ? null
                            : new IOException("HTTP " + response.code() + " " + response.message());
                    deliver(callback, new Response<String>(body, error));
                } catch (IOException e) {
                    deliver(callback, new Response<String>(null, e));
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Only onSuccess or onError is run here, on OkGo's delivery; OkGo itself follows either one
     * with the callback's onFinish, which this stub never calls.
     */
    private static void deliver(final StringCallback callback, final Response<String> response) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (response.getException() == null) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }
}
