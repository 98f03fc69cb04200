// Stand-in for com.zhy.http.okhttp (okhttputils, not served): requests go through okhttp3, callbacks on the main thread.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** A built request; execute() enqueues it and posts the results to the main thread. */
public class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Request sent = request;
        if (request.body() != null) {
            sent = request.newBuilder().method(request.method(), new ProgressBody(request.body(), callback, main)).build();
        }
        OkHttpUtils.getInstance().getOkHttpClient().newCall(sent).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The callback id is always 0 here, where okhttputils passes the id set on the
                // builder.
                main.post(() -> callback.onError(call, e, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    String text = body.string();
                    if (call.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                    // okhttputils also calls onBefore and onAfter around a request; this stub
                    // never calls them.
                    main.post(() -> callback.onResponse(text, 0));
                } catch (IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                }
            }
        });
    }

    /** Passes the body through and reports how much of it has been written. */
    private static class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final StringCallback callback;
        private final Handler main;

        ProgressBody(RequestBody delegate, StringCallback callback, Handler main) {
            this.delegate = delegate;
            this.callback = callback;
            this.main = main;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    if (total > 0) {
                        final float progress = written * 1.0f / total;
                        main.post(() -> callback.inProgress(progress, total, 0));
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
