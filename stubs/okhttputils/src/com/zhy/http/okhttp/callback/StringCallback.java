// Stand-in for com.zhy.http.okhttp (okhttputils, not served): requests go through okhttp3, callbacks on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/** Receives a request's result as text; every method is called on the main thread. */
public abstract class StringCallback {
    /** Upload progress, 0..1 of total bytes. */
    public void inProgress(float progress, long total, int id) {
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
