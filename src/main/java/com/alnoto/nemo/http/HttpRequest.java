/*
 * Builds one OkHttp request from the arguments given to a constructor and sends it asynchronously,
 * passing the outcome and upload progress to a ResultCallback. Each constructor forwards to one
 * private constructor, and the private constructor calls buildRequest. buildRequest picks a body
 * from whichever file fields are set; otherwise it picks one by the HTTP method. It then sets the
 * URL and headers, and stores the finished Request for execute. Single-file bodies are wrapped in
 * ProgressRequestBody, which counts bytes as they are written and posts the fraction sent through
 * ResultCallback.mainHandler.
 */
package com.alnoto.nemo.http;

import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {
    private String method;
    private String url;
    private Map<String, String> params;
    private Map<String, String> headers;
    private ResultCallback callback;
    private File file;
    /**
     * When non-empty, this is sent instead of params as the body of POST, PUT and DELETE requests.
     */
    private String jsonBody;
    private List<File> files;
    private Map<String, File> fileMap;
    private String fileKey;
    /**
     * Parsed with MediaType.parse for every file part; the list and map constructors pass their
     * fileTag into this slot.
     */
    private String mediaType;
    private OkHttpClient client;
    private Request.Builder requestBuilder;
    /**
     * Built once in buildRequest and reused by each call to execute.
     */
    private Request request;

    HttpRequest(String method, String url, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
        // Each constructor passes null for the slots its kind of request does not use;
        // buildRequest chooses the body from which slots are non-null.
        this(method, url, null, null, null, null, null, null, params, headers, callback);
    }

    HttpRequest(String method, String url, String jsonBody, Map<String, String> headers, ResultCallback callback) {
        this(method, url, jsonBody, null, null, null, null, null, null, headers, callback);
    }

    HttpRequest(String method, String url, Map<String, String> params, File file, String fileKey, String mime, Map<String, String> headers, ResultCallback callback) {
        this(method, url, null, file, null, fileKey, null, mime, params, headers, callback);
    }

    HttpRequest(String method, String url, Map<String, String> params, List<File> files, String fileKey, String fileTag, Map<String, String> headers, ResultCallback callback) {
        this(method, url, null, null, files, fileKey, null, fileTag, params, headers, callback);
    }

    HttpRequest(String method, String url, Map<String, String> params, Map<String, File> fileMap, String fileTag, Map<String, String> headers, ResultCallback callback) {
        this(method, url, null, null, null, null, fileMap, fileTag, params, headers, callback);
    }

    private HttpRequest(String method, String url, String jsonBody, File file, List<File> files, String fileKey, Map<String, File> fileMap, String mime, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
        this.method = method;
        this.url = url;
        this.jsonBody = jsonBody;
        this.file = file;
        this.files = files;
        this.fileKey = fileKey;
        this.fileMap = fileMap;
        this.mediaType = mime;
        this.params = params;
        this.headers = headers;
        this.callback = callback;

        // The request is fixed here, so later changes to the passed maps do not reach it.
        buildRequest();
    }

    /**
     * 创建请求
     */
    private void buildRequest() {
        client = new OkHttpClient();
        requestBuilder = new Request.Builder();

        // The file fields are checked before the method, so any file request is sent as POST
        // whatever method holds.
        if (file != null || files != null || fileMap != null) {
            setFileBody();
        } else {
            // If method matches none of these cases, no body is set, params are ignored and the
            // builder keeps OkHttp's default GET.
            switch (method) {
                case Http.METHOD_GET:
                    appendQueryString();
                    break;
                case Http.METHOD_POST:
                    requestBuilder.post(buildRequestBody());
                    break;
                case Http.METHOD_PUT:
                    requestBuilder.put(buildRequestBody());
                    break;
                case Http.METHOD_DELETE:
                    requestBuilder.delete(buildRequestBody());
                    break;
            }
        }

        // The URL is set only after the switch because appendQueryString rewrites the url field
        // for GET.
        requestBuilder.url(url);
        if (headers != null) {
            addHeaders();
        }
        request = requestBuilder.build();
    }

    private RequestBody buildRequestBody() {
        // TextUtils.isEmpty treats null and "" alike, so an empty JSON string falls through to a
        // form body.
        if (!TextUtils.isEmpty(jsonBody)) {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
        }

        // With null params, an empty form body is still sent.
        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        if (params != null) {
            for (String key : params.keySet()) {
                formEncodingBuilder.add(key, params.get(key));
            }
        }

        return formEncodingBuilder.build();
    }

    /**
     * params 拼在url的后面
     */
    private void appendQueryString() {
        if (params != null) {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
            url = urlBuilder.build().toString();
        }
    }

    /**
     * body 处理
     */
    private void setFileBody() {
        // A single file takes priority over a list or map; whether params is null decides between
        // a raw body and multipart.
        if (file != null) {
            if (params == null) {
                setSingleFileBody();
            } else {
                setSingleFileWithParams();
            }
        } else if (files != null) {
            setFileListBody();
        } else if (fileMap != null) {
            setFileMapBody();
        }
    }

    /**
     * 处理文件上传
     */
    private void setSingleFileBody() {
        if (file != null && file.exists()) {
            // The whole file becomes the body with no multipart wrapping; if the file does not
            // exist, no body is set.
            RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), file);
            requestBuilder.post(new ProgressRequestBody(fileBody, callback));
        }
    }

    private void setSingleFileWithParams() {
        if (params != null && file != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key));
            }
            // The file part comes after the text fields, under fileKey and named after the file.
            builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(mediaType), file));
            requestBuilder.post(new ProgressRequestBody(builder.build(), callback));
        }
    }

    private void setFileListBody() {
        if (files != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            if (params != null) {
                for (String key : params.keySet()) {
                    builder.addFormDataPart(key, params.get(key));
                }
            }

            // Every file shares the same fileKey, so the form holds repeated parts with one name;
            // this body is not wrapped, so no progress is reported.
            for (File f : files) {
                builder.addFormDataPart(fileKey, f.getName(), RequestBody.create(MediaType.parse(mediaType), f));
            }
            requestBuilder.post(builder.build());
        }
    }

    private void setFileMapBody() {
        if (fileMap != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            if (params != null) {
                for (String key : params.keySet()) {
                    builder.addFormDataPart(key, params.get(key));
                }
            }

            for (String fKey : fileMap.keySet()) {
                // Each map key becomes the part name for its file; the file's own name is sent as
                // the filename.
                builder.addFormDataPart(fKey, fileMap.get(fKey).getName(), RequestBody.create(MediaType.parse(mediaType), fileMap.get(fKey)));
            }
            requestBuilder.post(builder.build());
        }
    }

    private void addHeaders() {
        if (headers != null) {
            for (String key : headers.keySet()) {
                // addHeader appends rather than replaces, so these sit beside any header of the
                // same name the builder already has.
                requestBuilder.addHeader(key, headers.get(key));
            }
        }
    }

    /**
     * 执行 http 请求，并且对返回的数据进行解析，交给 @Callback 接口
     */
    @SuppressWarnings("unchecked")
    void execute() {
        // enqueue returns at once; OkHttp runs the call on its own thread and calls one of these
        // methods, whose results are dropped when callback is null.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null)
                    callback.postFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    callback.postResponse(call, response);
                }
            }
        });
    }

    /**
     * 通过代理为请求体实现进度回调
     */
    private static class ProgressRequestBody extends RequestBody {
        /**
         * Holds the real body; content type, length and the bytes are all taken from it, so only
         * the progress reporting is added.
         */
        private final RequestBody delegate;
        private ResultCallback callback;
        private BufferedSink bufferedSink;

        ProgressRequestBody(RequestBody delegate, ResultCallback callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            // The progress total in wrapSink is this value, so it must match the bytes the
            // delegate writes.
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The wrapped sink is created on the first writeTo and reused on later calls.
            if (bufferedSink == null) {
                bufferedSink = Okio.buffer(wrapSink(sink));
            }

            delegate.writeTo(bufferedSink);
            // Without the flush, bytes could stay in the buffer after writeTo returns and never
            // reach the real sink or the progress count.
            bufferedSink.flush();
        }

        private okio.Sink wrapSink(BufferedSink sink) {
            return new ForwardingSink(sink) {
                long written = 0;
                long total = 0;

                @Override
                public void write(okio.Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    // Total is read on the first write and then cached, since the length is fixed
                    // for this body.
                    if (total == 0) {
                        total = ProgressRequestBody.this.contentLength();
                    }

                    written += byteCount;
                    // For example, after two 1024-byte writes of a 4096-byte body, percent is 2048
                    // / 4096 = 0.5.
                    final float percent = written * 1.0f / total;
                    // percent is a final local captured per write, so each posted Runnable reports
                    // the fraction reached by its own chunk.
                    ResultCallback.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onProgress(percent, total);
                            }
                        }
                    });
                }

            };
        }
    }
}
