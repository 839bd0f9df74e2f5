/*
 * Base for the app's fragments: onActivityCreated drives each subclass through argument parsing,
 * view setup, listener wiring and data loading in that fixed order, and getRoot lets a subclass
 * keep one inflated layout when its view is recreated. The helpers start activities with a slide
 * animation, swap fragments inside a container, throttle clicks and show confirm dialogs whose
 * buttons report back through DialogCallback. The activity field and the click timestamp are
 * static, so every instance of every subclass shares them.
 */
package com.alnoto.nemo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alnoto.nemo.R;

public abstract class BaseFragment extends Fragment {
    protected View rootView;
    /**
     * Static, so it holds the activity of whichever BaseFragment ran onCreate most recently;
     * launchActivity has no instance and reads it from here.
     */
    protected static Activity activity;
    protected static ProgressBar progressBar;
    protected Fragment currentFragment;
    protected boolean initialized;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Set to true here for each instance and never cleared anywhere in this class.
        initialized = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the host activity exists, so the hooks can use getActivity(). The order lets
        // views be built from the arguments before listeners attach to them and before data is
        // loaded into them.
        initArguments();
        initViews();
        initListeners();
        loadData();
    }

    protected abstract void initArguments();

    protected abstract void initViews();

    protected abstract void initListeners();

    protected abstract void loadData();

    public View getRoot(LayoutInflater inflater, int resource) {
        // Inflates only on the first call and with no parent, so later calls return the same view
        // with its existing state.
        if (rootView == null) {
            rootView = inflater.inflate(resource, null);
        }

        // A reused view may still be attached to the container from an earlier onCreateView. It is
        // detached first because the framework cannot add a view that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Activity 之间的跳转
     */

    public static void launchActivity(Class<?> cls, Bundle bundle) {
        // Static counterpart of openActivity that goes through the shared activity field, so it
        // can be called without a fragment instance.
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    protected void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    protected void replaceActivity(Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), cls);
        startActivity(intent);
        // Finishes the current activity so the new one takes its place in the task; the slide
        // transition is applied after finish.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    protected void openActivityForResult(Bundle bundle, int requestCode, Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Uses the fragment's own startActivityForResult, so the result returns to this fragment's
        // onActivityResult. No slide animation is applied on this path.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Fragment之间跳转
     */
    protected void addFragment(int resID, Fragment fragment, String tag, boolean hide) {
        // Replaces whatever is in resID. With hide false the change goes on the back stack under
        // tag, so Back restores the previous fragment; with hide true it does not.
        FragmentTransaction ft = requireFragmentManager().beginTransaction();
        ft.replace(resID, fragment, tag);
        if (!hide) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    protected void showFragment(final int containerViewId, final String tag, final Fragment fragment) {
        // If a fragment with this tag already exists, it is reused instead of the one passed in.
        // Only a newly used fragment is pushed onto the back stack, so showing the same tag twice
        // does not stack duplicates.
        currentFragment = requireFragmentManager().findFragmentByTag(tag);
        boolean alreadyAdded = false;
        if (currentFragment == null) {
            currentFragment = fragment;
        } else {
            alreadyAdded = true;
        }

        FragmentTransaction ft = requireFragmentManager().beginTransaction();
        ft.replace(containerViewId, currentFragment, tag);
        if (!alreadyAdded) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static long lastClickTime;

    /**
     * Shared by all fragments through the static field. It returns true while less than 5000 ms
     * have passed since the last accepted click, and only an accepted click moves the timestamp.
     * For example, clicks at 0, 3000 and 6000 ms give false, true, false. The first call sees
     * lastClickTime 0 and returns false.
     */
    public synchronized static boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 5000) {  //点击间隔5s
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * 初始化toolbar
     */
    protected void initToolbar(final Toolbar toolbar) {

    }

    /**
     * 手动构建对话框
     *
     * @param title   对话框标题栏
     * @param message 对话框提示信息
     * @param submit  确定按钮描述
     */
    public void showConfirmDialog(String title, String message, String submit) {
        // Passing cancelable true means setupButtons adds no cancel button, so only the confirm
        // button is shown.
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), title, message, submit, null, true, null);
        dialog.show();
    }

    /**
     * @param callback 回调
     */
    public void showConfirmDialog(String title, String message, String submit, DialogCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), title, message, submit, null, true, callback);
        dialog.show();

    }

    public void showConfirmDialog(String title, String message, String submit, String cancel, DialogCallback callback) {
        // Passing false makes setupButtons add a second button labelled with cancel.
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), title, message, submit, cancel, false, callback);
        dialog.show();
    }

    /**
     * The cancelable flag only decides whether a cancel button is added. Cancelling by back key or
     * outside touch still goes through the cancel() override.
     */
    private class ConfirmDialog extends AlertDialog {

        private String title;
        private String message;
        private String confirmText;
        private String cancelText;
        private boolean cancelable;
        private DialogCallback callback;

        public ConfirmDialog(Activity context, String title, String message, String confirmText, String cancelText, boolean cancelable, DialogCallback callback) {
            super(context);
            this.title = title;
            this.message = message;
            this.confirmText = confirmText;
            this.cancelText = cancelText;
            this.callback = callback;
            this.cancelable = cancelable;
            // Must run after the fields are assigned, because it reads them to set the title,
            // message and buttons before show().
            setupButtons();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Called when the dialog is cancelled rather than dismissed, so DialogCallback.onCancel
         * also fires for cancellations that do not come from the cancel button.
         */
        @Override
        public void cancel() {
            super.cancel();
            if (callback != null) {
                callback.onCancel();
            }
        }

        private void setupButtons() {
            setTitle(title);
            setMessage(message);

            if (!cancelable) {
                setButton(cancelText, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                        // dismiss does not route through cancel(), so a cancel-button press calls
                        // onCancel only once.
                        dialog.dismiss();
                    }
                });
            }

            setButton2(confirmText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                    dialog.dismiss();
                }
            });
        }

    }

    //回调
    public interface DialogCallback {

        void onConfirm();// 用户点击确定后的回调

        void onCancel();// 对话框取消后的回调
    }

}
