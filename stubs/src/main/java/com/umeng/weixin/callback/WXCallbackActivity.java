// Stand-in for the Umeng WeChat callback com.umeng.weixin.callback.WXCallbackActivity (not served by
// any registry): WeChat is not reached, so the callback screen just closes.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
