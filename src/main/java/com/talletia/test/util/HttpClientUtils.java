package com.talletia.test.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpClientUtils {
    private static final String TAG = "===HttpClientUtils===";

    public static void requestHttpData(final String requestMethod, final String requestUrl, final Map<String, String> params, final OnRequestCallBack callBack) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                requestHttp(requestMethod, requestUrl, params, callBack);
            }
        };
        thread.start();
    }

    //不开线程了
    public static void requestHttpDataNotOpenThread(final String requestMethod, final String requestUrl, final Map<String, String> params, final OnRequestCallBack callBack) {
        requestHttp(requestMethod, requestUrl, params, callBack);
    }

    private static void requestHttp(String requestMethod, String requestUrl, Map<String, String> params, OnRequestCallBack callBack) {

        HttpURLConnection httpConnection = null;
        String backStr = "";
        boolean isSuccess = false;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            String Url = requestUrl;

            if (requestMethod.equalsIgnoreCase("GET")) {
                if (params != null && !params.isEmpty()) {
                    Url += "?" + BuilderUrlParams(params);
                }
            }
            URL url = new URL(Url);

            httpConnection = (HttpURLConnection) url.openConnection();

            //请求类型
            httpConnection.setRequestMethod(requestMethod);
            //连接超时（毫秒）
            httpConnection.setConnectTimeout(50000);
            //读取超时（毫秒）
            httpConnection.setReadTimeout(50000);
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Charset", "UTF-8");

            //设置是否从httpUrlConnection读入，默认是true
            httpConnection.setDoInput(true);

            if (requestMethod.equalsIgnoreCase("GET")) {
                httpConnection.setDoOutput(false);
            } else {
                httpConnection.setDoOutput(true);//设置是否向httpUrlConnection输出，POST或PUT请求必须设置为true
            }
            httpConnection.setUseCaches(false);//POST请求不能设置使用缓存

            if (requestMethod.equalsIgnoreCase("POST")) {
                if (params != null && !params.isEmpty()) {
                    OutputStreamWriter out = new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
                    String value = BuilderUrlParams(params);
                    out.write(value);
                    out.flush();
                }
            }

            httpConnection.connect();

            if (httpConnection.getResponseCode() == 200) {

                inputStream = httpConnection.getInputStream();

                outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                backStr = outputStream.toString();
                Log.i(TAG, "backStr:" + backStr);
                isSuccess = true;
            } else {
                backStr = "请求失败 code:" + httpConnection.getResponseCode();
            }
        } catch (MalformedURLException e) {
            backStr = e.getMessage();
            e.printStackTrace();

        } catch (IOException e) {
            backStr = e.getMessage();
            e.printStackTrace();

        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                backStr = e.getMessage();
                e.printStackTrace();
            }
        }
        if (isSuccess) {
            callBack.onSuccess(backStr);
        } else {
            callBack.onError(backStr);
        }

    }

    private static String BuilderUrlParams(Map<String, String> paramsMap) {
        Set<String> set = paramsMap.keySet();
        List<String> mset = new ArrayList<>(set);
        Collections.sort(mset);
        StringBuilder sb = new StringBuilder();

        for (String key : mset) {
            if (TextUtils.isEmpty(paramsMap.get(key))) {
                continue;
            }
            sb.append(key).append("=");
            try {
                sb.append(URLEncoder.encode(paramsMap.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append("&");
        }
        // 去掉末尾的 "&"
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    public interface OnRequestCallBack {
        void onSuccess(String back);

        void onError(String error);
    }
}
