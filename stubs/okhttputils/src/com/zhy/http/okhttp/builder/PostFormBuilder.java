// Stand-in for com.zhy.http.okhttp (okhttputils, not served): requests go through okhttp3, callbacks on the main thread.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Builds a multipart/form-data POST: the text fields first, then the files. */
public class PostFormBuilder {
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private String url;
    private Object tag;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<MultipartBody.Part> files = new ArrayList<>();

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostFormBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }

    public PostFormBuilder addFile(String name, String fileName, File file) {
        // Every file part is sent as application/octet-stream here, where okhttputils guesses the
        // type from the file name.
        files.add(MultipartBody.Part.createFormData(name, fileName, RequestBody.create(OCTET_STREAM, file)));
        return this;
    }

    public RequestCall build() {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.addFormDataPart(param.getKey(), param.getValue());
        }
        for (MultipartBody.Part file : files) {
            body.addPart(file);
        }
        return new RequestCall(new Request.Builder().url(url).tag(tag).post(body.build()).build());
    }
}
