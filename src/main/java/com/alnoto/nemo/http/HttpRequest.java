package com.alnoto.nemo.http;

import a.d;
import a.h;
import a.p;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.ac;
import okhttp3.ad;
import okhttp3.ae;
import okhttp3.e;
import okhttp3.f;
import okhttp3.s;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

public class HttpRequest {
    private String method;
    private String url;
    private Map<String, String> params;
    private Map<String, String> headers;
    private ResultCallback callback;
    private File file;
    private String jsonBody;
    private List<File> files;
    private Map<String, File> fileMap;
    private String fileKey;
    private String mediaType;
    private z client;
    private ac.a_2 requestBuilder;
    private ac request;

    HttpRequest(String method, String url, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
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

        buildRequest();
    }

    /**
     * 创建请求
     */
    private void buildRequest() {
        client = new z();
        requestBuilder = new ac.a_2();

        if (file != null || files != null || fileMap != null) {
            setFileBody();
        } else {
            switch (method) {
                case Http.METHOD_GET:
                    appendQueryString();
                    break;
                case Http.METHOD_POST:
                    requestBuilder.a(buildRequestBody());
                    break;
                case Http.METHOD_PUT:
                    requestBuilder.c(buildRequestBody());
                    break;
                case Http.METHOD_DELETE:
                    requestBuilder.b(buildRequestBody());
                    break;
            }
        }

        requestBuilder.a(url);
        if (headers != null) {
            addHeaders();
        }
        request = requestBuilder.d();
    }

    private ad buildRequestBody() {
        if (!TextUtils.isEmpty(jsonBody)) {
            return ad.a(x.b("application/json; charset=utf-8"), jsonBody);
        }

        s.a_2 formEncodingBuilder = new s.a_2();
        if (params != null) {
            for (String key : params.keySet()) {
                formEncodingBuilder.a(key, params.get(key));
            }
        }

        return formEncodingBuilder.a();
    }

    /**
     * params 拼在url的后面
     */
    private void appendQueryString() {
        if (params != null) {
            url += "?";
            for (String key : params.keySet()) {
                url = url + key + "=" + params.get(key) + "&";
            }
            url = url.substring(0, url.length() - 1);
        }
    }

    /**
     * body 处理
     */
    private void setFileBody() {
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
            ad fileBody = ad.a(x.b(mediaType), file);
            requestBuilder.a(new ProgressRequestBody(fileBody, callback));
        }
    }

    private void setSingleFileWithParams() {
        if (params != null && file != null) {
            y.a_2 builder = new y.a_2();
            builder.a(y.e);
            for (String key : params.keySet()) {
                builder.a(key, params.get(key));
            }
            builder.a(fileKey, file.getName(), ad.a(x.b(mediaType), file));
            requestBuilder.a(new ProgressRequestBody(builder.a(), callback));
        }
    }

    private void setFileListBody() {
        if (files != null) {
            y.a_2 builder = new y.a_2();
            builder.a(y.e);

            if (params != null) {
                for (String key : params.keySet()) {
                    builder.a(key, params.get(key));
                }
            }

            for (File f : files) {
                builder.a(fileKey, f.getName(), ad.a(x.b(mediaType), f));
            }
            requestBuilder.a(builder.a());
        }
    }

    private void setFileMapBody() {
        if (fileMap != null) {
            y.a_2 builder = new y.a_2();
            builder.a(y.e);

            if (params != null) {
                for (String key : params.keySet()) {
                    builder.a(key, params.get(key));
                }
            }

            for (String fKey : fileMap.keySet()) {
                builder.a(fKey, fileMap.get(fKey).getName(), ad.a(x.b(mediaType), fileMap.get(fKey)));
            }
            requestBuilder.a(builder.a());
        }
    }

    private void addHeaders() {
        if (headers != null) {
            for (String key : headers.keySet()) {
                requestBuilder.b(key, headers.get(key));
            }
        }
    }

    /**
     * 执行 http 请求，并且对返回的数据进行解析，交给 @Callback 接口
     */
    @SuppressWarnings("unchecked")
    void execute() {
        client.a(request).a(new f() {
            @Override
            public void a(e call, IOException e) {
                if (callback != null)
                    callback.postFailure(call, e);
            }

            @Override
            public void a(e call, ae response) throws IOException {
                if (callback != null) {
                    callback.postResponse(call, response);
                }
            }
        });
    }

    /**
     * 通过代理为请求体实现进度回调
     */
    private static class ProgressRequestBody extends ad {
        private final ad delegate;
        private ResultCallback callback;
        private d bufferedSink;

        ProgressRequestBody(ad delegate, ResultCallback callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public x b() {
            return delegate.b();
        }

        @Override
        public long a() throws IOException {
            return delegate.a();
        }

        @Override
        public void a(d sink) throws IOException {
            if (bufferedSink == null) {
                bufferedSink = p.a(wrapSink(sink));
            }

            delegate.a(bufferedSink);
            bufferedSink.flush();
        }

        private a.x wrapSink(d sink) {
            return new h(sink) {
                long written = 0;
                long total = 0;

                @Override
                public void a_(a.c source, long byteCount) throws IOException {
                    super.a_(source, byteCount);
                    if (total == 0) {
                        total = ProgressRequestBody.this.a();
                    }

                    written += byteCount;
                    final float percent = written * 1.0f / total;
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
