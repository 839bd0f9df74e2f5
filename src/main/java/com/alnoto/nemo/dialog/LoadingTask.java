/*
 * AsyncTask that shows a cancelable LoadingDialog while doInBackground runs, then routes the
 * outcome: a non-null result goes to onSuccess and null goes to onEmptyResult. ApiException is the
 * progress type, so background code reports an error by publishing it, which runs showError on the
 * UI thread.
 */
package com.alnoto.nemo.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alnoto.nemo.api.ApiException;
import com.alnoto.nemo.widget.CustomToast;

public abstract class LoadingTask <Input, Result> extends AsyncTask<Input,ApiException, Result> {

    private LoadingDialog progressDialog;
    private int messageResId;
    protected Activity activity;


    /**
     * Leaves activity null; a subclass must set it before execute, because onPreExecute builds the
     * dialog from it.
     */
    public LoadingTask() {

    }

    public LoadingTask(Activity activity, int messageResId, int delayTimeInMills) {
        this.activity = activity;
        this.messageResId = messageResId;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    /**
     * Cancelling the dialog cancels the task with interruption, so onPostExecute is then skipped.
     * The dialog exists only from this point on, so setProgressCancelable must be called after
     * execute.
     */
    @Override
    public void onPreExecute() {
        progressDialog = new LoadingDialog(activity);
        progressDialog.setCancelable(true);
        if(messageResId != 0) {
            progressDialog.setMessage(activity.getResources().getString(messageResId));
        }
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LoadingTask.this.cancel(true);
            }
        });
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Result result) {
        super.onPostExecute(result);
        // The dismiss is guarded because the window may already be gone when the task finishes
        // late.
        try{
            progressDialog.dismiss();
        }catch (Exception e) {
            e.printStackTrace();
        }

        if(result != null) {
            onSuccess(result);
        } else {
            onEmptyResult();
        }
    }

    @Override
    protected void onProgressUpdate(ApiException... values) {
        showError(values);
    }

    /**
     * Only the first exception is shown, so at least one must be passed. Cancelling here keeps
     * onPostExecute from running.
     */
    protected void showError(ApiException... values) {
        CustomToast.makeToast(activity, values[0].getMessage(), Toast.LENGTH_SHORT).show();
        cancel(true);
        progressDialog.dismiss();
        super.onProgressUpdate(values);
    }

    protected void onEmptyResult() {

    }

    abstract public void onSuccess(Result result);

    @Override
    public abstract Result doInBackground(Input... params);

    public void setProgressCancelable(boolean cancelable){
        progressDialog.setCancelable(cancelable);
    }
}
