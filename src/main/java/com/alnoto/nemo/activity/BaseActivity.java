package com.alnoto.nemo.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the toolbar screens (FrameActivity): an AppCompatActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
