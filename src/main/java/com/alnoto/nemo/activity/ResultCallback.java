/*
 * Callback with one method that hands a boolean outcome back to its caller.
 */
package com.alnoto.nemo.activity;

public interface ResultCallback {

    void onResult(boolean flag);

}
