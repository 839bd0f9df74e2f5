/*
 * Static entry points that turn a method, URL and optional form params, headers, JSON text or
 * files into an HttpRequest and start it immediately. The shorter overloads fill the missing
 * arguments with null and delegate to the full form. Results arrive asynchronously through the
 * ResultCallback passed in, on the main thread.
 */
package com.alnoto.nemo.http;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 请求类型的静态方法
 */
public class Http {

    /**
     * HttpRequest switches on these constants to choose between a query string and a request body.
     */
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";

    // MIME 类型
    public static final String MIME_FILE = "file/*";
    public static final String MIME_IMAGE = "image/*";
    public static final String MIME_AUDIO = "audio/*";
    public static final String MIME_VIDEO = "video/*";

    // 静态请求方法

    /**
     * get(Url,callback) 请求
     */
    public static void get(String url, ResultCallback callback) {
        get(url, null, null, callback);
    }

    public static void get(String url, Map<String, String> params, ResultCallback callback) {
        get(url, params, null, callback);
    }

    /**
     * For GET, params are appended to the URL as a query string and no body is sent.
     */
    public static void get(String url, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
        HttpRequest request = new HttpRequest(METHOD_GET, url, params, headers, callback);
        request.execute();
    }

    /**
     * post(url,params,callback) 请求
     */
    public static void post(String url, ResultCallback callback) {
        post(url, null, callback);
    }

    public static void post(String url, Map<String, String> params, ResultCallback callback) {
        post(url, params, null, callback);
    }

    /**
     * Params become a form-encoded body; with null params the body is an empty form.
     */
    public static void post(String url, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
        HttpRequest request = new HttpRequest(METHOD_POST, url, params, headers, callback);
        request.execute();
    }

    public static void put(String url, ResultCallback callback) {
        put(url, null, callback);
    }

    public static void put(String url, Map<String, String> params, ResultCallback callback) {
        put(url, params, null, callback);
    }

    public static void put(String url, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
        HttpRequest request = new HttpRequest(METHOD_PUT, url, params, headers, callback);
        request.execute();
    }

    public static void delete(String url, ResultCallback callback) {
        delete(url, null, callback);
    }

    public static void delete(String url, Map<String, String> params, ResultCallback callback) {
        delete(url, params, null, callback);
    }

    /**
     * DELETE also carries params as a form body, not as a query string.
     */
    public static void delete(String url, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
        HttpRequest request = new HttpRequest(METHOD_DELETE, url, params, headers, callback);
        request.execute();
    }

    /**
     * json 请求
     */
    public static void postBody(String url, String json, ResultCallback callback) {
        postBody(url, json, null, callback);
    }

    /**
     * The JSON text is sent as application/json. An empty or null string falls back to an empty
     * form body, because HttpRequest only uses jsonBody when it is non-empty.
     */
    public static void postBody(String url, String json, Map<String, String> headers, ResultCallback callback) {
        HttpRequest request = new HttpRequest(METHOD_POST, url, json, headers, callback);
        request.execute();
    }

    /**
     * 上传文件的静态方法
     */
    public static void postFile(String url, File file, String fileKey, String mime, ResultCallback callback) {
        postFile(url, file, fileKey, mime, null, callback);
    }

    public static void postFile(String url, File file, String fileKey, String mime, Map<String, String> params, ResultCallback callback) {
        postFile(url, file, fileKey, mime, params, null, callback);
    }

    /**
     * With params, the file is sent as one multipart part named fileKey; without them, the raw
     * file is the whole body. Either way the request is sent as POST and reports upload progress
     * through onProgress.
     */
    public static void postFile(String url, File file, String fileKey, String mime, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
        HttpRequest request = new HttpRequest(METHOD_POST, url, params, file, fileKey, mime, headers, callback);
        request.execute();
    }

    public static void postFiles(String url, List<File> files, String fileKey, String fileTag, ResultCallback callback) {
        postFiles(url, null, files, fileKey, fileTag, callback);
    }

    public static void postFiles(String url, Map<String, String> params, List<File> files, String fileKey, String fileTag, ResultCallback callback) {
        postFiles(url, params, files, fileKey, fileTag, null, callback);
    }

    /**
     * fileTag becomes the MIME type for every file, and all files share the part name fileKey.
     */
    public static void postFiles(String url, Map<String, String> params, List<File> files, String fileKey, String fileTag, Map<String, String> headers, ResultCallback callback) {
        HttpRequest request = new HttpRequest(METHOD_POST, url, params, files, fileKey, fileTag, headers, callback);
        request.execute();
    }

    /**
     * 上传多个文件和参数的静态方法
     */
    public static void postFileMap(String url, Map<String, File> fileMap, String mime, ResultCallback callback) {
        postFileMap(url, fileMap, mime, null, callback);
    }

    public static void postFileMap(String url, Map<String, File> fileMap, String mime, Map<String, String> params, ResultCallback callback) {
        postFileMap(url, fileMap, mime, params, null, callback);
    }

    /**
     * Each map key is the part name for its file, and mime applies to every file in the map.
     */
    public static void postFileMap(String url, Map<String, File> fileMap, String mime, Map<String, String> params, Map<String, String> headers, ResultCallback callback) {
        HttpRequest request = new HttpRequest(METHOD_POST, url, params, fileMap, mime, headers, callback);
        request.execute();
    }
    /**
     * Resolves to the FileCallback overload below, which ends in the general four-argument get, so
     * the download is written to disk by FileCallback.parseResponse.
     */
    public static void get(String url, ResultCallback.FileCallback callback) {
        get(url, null, callback);
    }

    public static void get(String url, Map<String, String> params, ResultCallback.FileCallback callback) {
        get(url, params, null, callback);
    }

    /**
     * Same chain for BitmapCallback, whose parseResponse decodes the body into a Bitmap.
     */
    public static void get(String url, ResultCallback.BitmapCallback callback) {
        get(url, null, callback);
    }

    public static void get(String url, Map<String, String> params, ResultCallback.BitmapCallback callback) {
        get(url, params, null, callback);
    }
}
