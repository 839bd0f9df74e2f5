/*
 * Abstract activity base whose onCreate sets ready to true and mode to 1, then runs the subclass
 * hooks in a fixed order: initView, initData, initListener, initAdapter. Each hook can rely on the
 * work of the ones before it. Two helpers install a Toolbar as the action bar, one with an up
 * arrow and one without a title.
 */
package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

public abstract class FrameActivity extends BaseActivity {

    protected boolean ready;
    protected int state;
    protected int mode;
    protected final String messageKey = "msg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ready = true;
        mode = 1;
        initView();
        initData();
        initListener();
        initAdapter();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    protected void setupToolbarWithBack(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setupToolbarWithoutTitle(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public void checkFinishing() {
        if (isFinishing()) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty by default; subclasses override it to receive data.
     */
    public void onData(Object data) {
    }

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    /**
     * Called at the end of onCreate().
     */
    protected abstract void initAdapter();

}
