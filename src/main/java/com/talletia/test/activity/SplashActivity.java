package com.talletia.test.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.test.inner.JumpCallback;
import com.talletia.test.util.DBJump;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends Activity {

    private static final String CONTENT_TXT = "当您使用本APP前，请仔细阅读《隐私政策》和《用户服务协议》，了解我们对个人信息的处理规则及申请权限的目的。\n\n" +
            "我们深知个人隐私的重要性，在您使用我们的产品和服务时所提供的个人信息将只用于本《隐私政策》中规定的用途。\n\n" +
            "为了您更好的使用本APP,请在使用前仔细阅读并确认您已充分理解本《隐私政策》的内容，同时了解我们的《用户服务协议》。\n\n" +
            "如您同意《隐私政策》和《用户服务协议》，请点击“同意并继续”开始使用我们的产品和服务。";
    private AlertDialog agreementDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //没有title栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //没有状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initView();
        initData();//跳转相关
    }

    private void initView() {
    //图片绘制
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        InputStream in = null;
        try {
            in = getAssets().open("astart.jpg");
            iv.setImageDrawable(Drawable.createFromStream(in, "astart.jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(in != null){
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setContentView(iv);

        final AlphaAnimation animation = new AlphaAnimation(0.5f , 1.0f);
        animation.setFillAfter(false);
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        iv.startAnimation(animation);
    }


    private void jump2act(){
        try {
            ApplicationInfo info = this.getPackageManager()//得到一个包管理器
                    .getApplicationInfo(getPackageName(),//根据包名
                            PackageManager.GET_META_DATA);//连同元数据一起获取
            final String className = info.metaData
                    .getString("LUNCHVIEW");//跳转失败时启动的类名
            String switchValue = info.metaData
                    .getString("SWITCH");
            DBJump.getInstance().setOnJumpCallBack(new JumpCallback() {
                @Override
                public void onJumpFailure() {
                    if(!TextUtils.isEmpty(className.trim())){
                        startActivity(new Intent().setClassName(getPackageName(),className.trim()));
                        finish();
                    }
                }
            });
            if(TextUtils.isEmpty(switchValue.trim())){
                switchValue = getPackageName();
            }
            DBJump.getInstance().startJump(this, switchValue);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        showAgreementDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(agreementDialog != null){
            if(agreementDialog.isShowing()){
                agreementDialog.dismiss();
            }
            agreementDialog = null;
        }
    }

    private void showAgreementDialog(){
        boolean agree = getSharedPreferences("agreement", MODE_PRIVATE).getBoolean("agree", false);
        if(!agree){
            if(agreementDialog == null){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(createDialogView())
                        .setPositiveButton("同意并继续", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                getSharedPreferences("agreement", MODE_PRIVATE).edit().putBoolean("agree", true).apply();
                                dialog.dismiss();
                                jump2act();
                            }
                        }).setNegativeButton("不同意，退出", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        finish();
                    }
                });
                agreementDialog = builder.create();
                agreementDialog.setCancelable(false);
                agreementDialog.setCanceledOnTouchOutside(false);
            }
            if(agreementDialog != null && !agreementDialog.isShowing()){
                agreementDialog.show();
            }
        }else{
            jump2act();
        }
    }
    //创建样式的view
    private View createDialogView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleTv = new TextView(this);
        titleTv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setPadding(0, 30, 0, 30);
        titleTv.setTextSize(24);
        titleTv.setTextColor(Color.WHITE);
        titleTv.setText("用户隐私协议");

        TextView contentTv = new TextView(this);
        contentTv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        contentTv.setPadding(10, 0, 10, 10);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(CONTENT_TXT);
        final String userServiceProtocol = "《用户服务协议》";
        final String privatePolicy    = "《隐私政策》";
        final int userStart = spannableString.toString().indexOf(userServiceProtocol);
        final int privateStart = spannableString.toString().indexOf(privatePolicy);
        ClickableSpan userClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LoadUrlActivity.forward(SplashActivity.this, userServiceProtocol, "file:///android_asset/agreement/yonghuxieyi.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#3299CC"));
                ds.setUnderlineText(true);
            }
        };
        spannableString.setSpan(userClickableSpan, userStart, userStart + userServiceProtocol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan privateClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LoadUrlActivity.forward(SplashActivity.this, privatePolicy, "file:///android_asset/agreement/yinsizhengce.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#3299CC"));
                ds.setUnderlineText(true);
            }
        };
        spannableString.setSpan(privateClickableSpan, privateStart, privateStart + privatePolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentTv.setTextSize(18);
        contentTv.setTextColor(Color.WHITE);
        contentTv.setText(spannableString);
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());

        layout.addView(titleTv);
        layout.addView(contentTv);
        return layout;
    }
}
