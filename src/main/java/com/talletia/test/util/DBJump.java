package com.talletia.test.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.talletia.test.activity.LoadUrlActivity;
import com.talletia.test.inner.JumpCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DBJump {

    public static final String URL_CACHE = "url_cache";
    public static final String DINGBO_PACKAG_ENAME = "com.tencent.game.hbgj";
    private JumpCallback callback;

    public void startJump(final Activity act, final String kaiguan) {
        boolean isInstall = isInstallDafaApk(act, DINGBO_PACKAG_ENAME);
        if (isInstall) {
            //已安装定博
            startApp(act, DINGBO_PACKAG_ENAME);
        } else if (act != null) {
            //没安装定博
            if (NetworkState.networkConnected(act)) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //先测试网络
                        String wangluo = "www.baidu.com";
                        boolean isWangluo = checkYuMing(wangluo);
                        if (isWangluo) {
                            //先读取缓存
                            SharedPreferences mSharePrefer = act.getSharedPreferences(URL_CACHE, Context.MODE_PRIVATE);
                            String csUrl = mSharePrefer.getString("url", "");
                            if (!TextUtils.isEmpty(csUrl)) {
                                //有缓存
                                Intent in = new Intent(act, LoadUrlActivity.class);
                                in.putExtra("url", csUrl);
                                act.startActivity(in);
                                act.finish();
                            } else {
                                //没缓存
                                String api = "";
                                try {
                                    ApplicationInfo appInfo = null;
                                    appInfo = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
                                    //第一个域名
                                    String yuming01 = appInfo.metaData.getString("YUMING01");
                                    //第二个域名
                                    String yuming02 = appInfo.metaData.getString("YUMING02");
                                    //测试第一个域名
                                    boolean b1 = checkYuMing(yuming01);
                                    if (b1) {
                                        api = "http://" + yuming01 + ":8980/jeesite-test/a/a/android/getInfo";
                                    } else {
                                        //测试第二个域名
                                        boolean b2 = checkYuMing(yuming02);
                                        if (b2) {
                                            api = "http://" + yuming02 + ":8980/jeesite-test/a/a/android/getInfo";
                                        } else {
                                            //第一、二个域名都没通
                                            callbackJumpFailed(act);
                                            return;
                                        }
                                    }
                                    Map<String, String> maps = new HashMap<>();
                                    //第三个码{开关}
                                    maps.put("appId", kaiguan);
                                    HttpClientUtils.requestHttpDataNotOpenThread("POST", api, maps, new HttpClientUtils.OnRequestCallBack() {
                                        @Override
                                        public void onSuccess(String back) {
                                            if (!TextUtils.isEmpty(back)) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(back);
                                                    int api_kg = jsonObject.getInt("kg");
                                                    if (api_kg == 1) {
                                                        jump2H5(jsonObject, act);
                                                    } else {
                                                        //开关是关
                                                        callbackJumpFailed(act);
                                                    }
                                                } catch (Exception e) {
                                                    //java中的各种异常
                                                    callbackJumpFailed(act);
                                                }
                                            } else {
                                                //接口没有数据返回
                                                callbackJumpFailed(act);
                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            //url,网络等问题
                                            callbackJumpFailed(act);
                                            Log.d("===TAG===", error);
                                        }
                                    });
                                } catch (PackageManager.NameNotFoundException e) {
                                    callbackJumpFailed(act);
                                    Log.d("===TAG===", e.getMessage());
                                }
                            }
                        } else {
                            //网络错误
                            callbackJumpFailed(act);
                        }
                    }
                });
                thread.start();
            } else {
                //手机断网络
                callbackJumpFailed(act);
            }
        } else {
            callbackJumpFailed(act);
        }
    }

    private void callbackJumpFailed(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onJumpFailure();
                }
            }
        });
    }

    private void jump2H5(JSONObject jsonObject, Activity act) {
        try {
            JSONObject typeObj = jsonObject.getJSONObject("typeEnty");
            if (typeObj != null) {
                String wangzhi = jsonObject.getString("skipLink");
                if (!TextUtils.isEmpty(wangzhi)) {
                    //1测试成功
                    jump2web(wangzhi, act);
                } else {
                    //2接口返回的网址为空
                    callbackJumpFailed(act);
                }
            } else {
                //3接口里的json类型对象没有解析到
                callbackJumpFailed(act);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackJumpFailed(act);
            Log.d("===TAG===", e.getMessage());
        }
    }

    private void jump2web(String url, Activity act) {
        SharedPreferences mSharePrefer = act.getSharedPreferences(URL_CACHE, Context.MODE_PRIVATE);
        mSharePrefer.edit().putString("url", url).commit();
        Intent in = new Intent(act, LoadUrlActivity.class);
        in.putExtra("url", url);
        act.startActivity(in);
        act.finish();
    }

    public void setOnJumpCallBack(JumpCallback callback) {
        this.callback = callback;
    }

    private DBJump() {
    }

    /**
     * 返回单例对象
     */
    public static DBJump getInstance() {
        return SingleTonHoulder.singleTonInstance;
    }

    public static class SingleTonHoulder {
        private static final DBJump singleTonInstance = new DBJump();
    }

    /**
     * 通过包名启动app
     */
    private void startApp(Activity activity, String packagename) {
        PackageManager pm = activity.getPackageManager();
        Intent mainIntent = pm.getLaunchIntentForPackage(packagename);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    /**
     * 根据包名判断Apk是否已安装
     *
     * @param context     上下文
     * @param packageName 要判断的包名
     */
    private boolean isInstallDafaApk(Context context, String packageName) {
        boolean install = false;// 是否已安装
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> installedPackages = manager.getInstalledPackages(0);
        for (int i = 0; i < installedPackages.size(); i++) {
            String packName = installedPackages.get(i).packageName;
            if (packName.equalsIgnoreCase(packageName.trim())) {
                install = true;// 已安装定博应用
                break;
            }
        }
        return install;
    }

    /**
     * 域名功能测试
     */
    private boolean checkYuMing(String Yuming) {
        int status = -1;
        try {
            // ping 1次
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 5 " + Yuming);
            // ping的状态
            status = p.waitFor();
            return status == 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status == 0 ? true : false;
    }
}
