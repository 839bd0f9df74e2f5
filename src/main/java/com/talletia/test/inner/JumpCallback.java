package com.talletia.test.inner;

public interface JumpCallback {

    void onJumpFailure();
}
