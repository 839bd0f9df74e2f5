/*
 * Builds an alert dialog from a custom layout. It keeps the title, message, content view and up to
 * three buttons in fields until the window exists, then copies them into the layout's views.
 * Setters may be called before or after showing: each stores its value and, when the target view
 * already exists, also applies it at once. onCreate runs initWindow, which sets window flags,
 * inflates the layout and calls setupPanels to fill the message, title, button and custom panels
 * in that order. A button click becomes a Message sent through a Handler, which calls the stored
 * listener and then dismisses the dialog unless that button is the focused one.
 */
package com.alnoto.nemo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnoto.nemo.R;

import java.lang.ref.WeakReference;

public class AlertDialogBase extends AlertDialog {

    private Context context;

    private TextView titleView;
    private CharSequence title;
    /**
     * -1 marks an unset value, so setupPanels leaves the layout's own color or gravity in place;
     * the three button colors use the same sentinel.
     */
    private int titleColor = -1;
    private int titleGravity = -1;

    /**
     * Kept even before the window exists; setupMessagePanel hides the whole message area when this
     * is still null at creation.
     */
    public CharSequence messageText;
    private TextView messageView;
    private ScrollView scrollView;

    /**
     * Set by setView but attached to the custom panel only in setupPanels, so a view set after the
     * dialog is created is not shown.
     */
    private View contentView;
    private ListView listView;

    private Button positiveButton;
    private CharSequence positiveText;
    /**
     * These Messages are templates: the click listener sends a copy, so the stored one can be
     * reused on every click.
     */
    private Message positiveMessage;
    private int positiveTextColor = -1;

    private Button negativeButton;
    private CharSequence negativeText;
    private Message negativeMessage;
    private int negativeTextColor = -1;

    private Button neutralButton;
    private CharSequence neutralText;
    private Message neutralMessage;
    private int neutralTextColor = -1;

    private Window window;
    private Handler handler;

    // Clicking this button does not dismiss the dialog
    private View focusedButton = null;
    /**
     * Stored apart from focusedButton so focusButton can be called before the buttons exist;
     * setupButtons calls focusButton again with this value. 0 matches none of the DialogInterface
     * button constants, so by default every button dismisses.
     */
    private int focusedWhich = 0;

    /**
     * Every constructor creates the ButtonHandler on the calling thread, which must have a Looper,
     * so the dialog is built on the UI thread.
     */
    public AlertDialogBase(Context context) {
        super(context);
        this.context = context;
        handler = new ButtonHandler(this);
    }

    public AlertDialogBase(Context context, int theme) {
        super(context, theme);
        this.context = context;
        handler = new ButtonHandler(this);
    }

    public AlertDialogBase(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        handler = new ButtonHandler(this);
    }

    /**
     * A value other than the three button constants still overwrites focusedWhich but leaves
     * focusedButton unchanged.
     */
    public void focusButton(int whichButton) {
        focusedWhich = whichButton;
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            focusedButton = positiveButton;
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            focusedButton = negativeButton;
        } else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
            focusedButton = neutralButton;
        }
    }

    /**
     * The button fields are assigned only in setupButtons, so this must run after the dialog has
     * been created, for example after show(); unknown values are ignored.
     */
    public void setButtonEnabled(int whichButton, boolean enabled) {

        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            positiveButton.setEnabled(enabled);
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            negativeButton.setEnabled(enabled);
        } else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
            neutralButton.setEnabled(enabled);
        }
    }

    /**
     * The whole window is built here, so the title, message, view and buttons that should appear
     * must be set before the dialog is first shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initWindow();
    }

    @Override
    public void setView(View view) {
        this.contentView = view;

    }

    public View getContentView() {
        return this.contentView;
    }

    /**
     * Works before and after creation: the value is kept for setupPanels and also pushed to the
     * live view when one exists.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }

    }

    public void setTitleColor(int color) {
        this.titleColor = color;
        if (titleView != null) {
            titleView.setTextColor(color);
        }

    }

    public void setTitleGravity(int gravity) {
        this.titleGravity = gravity;
        if (titleView != null) {
            titleView.setGravity(gravity);
        }

    }

    /**
     * Whether the message area is hidden is decided once, in setupMessagePanel, so a message set
     * after creation on a dialog built without one stays invisible.
     */
    @Override
    public void setMessage(CharSequence text) {
        this.messageText = text;
        if (messageView != null) {
            messageView.setText(text);
        }

    }

    /**
     * Depth-first search that returns true as soon as this view or any descendant reports being a
     * text editor; children are visited from last to first, which only changes how soon it stops.
     */
    static boolean containsTextEditor(View v) {
        if (v.onCheckIsTextEditor()) {
            return true;
        }

        if (!(v instanceof ViewGroup)) {
            return false;
        }

        ViewGroup vg = (ViewGroup) v;
        for (int i = vg.getChildCount(); i > 0; ) {
            i--;
            if (containsTextEditor(vg.getChildAt(i))) {
                return true;
            }
        }

        return false;
    }

    private void initWindow() {
        Window w = getWindow();
        window = w;
        // requestFeature must come before setContentView or the platform throws; the title bar is
        // removed because the layout has its own title view.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        // With no text field in the content, FLAG_ALT_FOCUSABLE_IM is set so the window is not an
        // input target for the soft keyboard; a custom view holding an editable field keeps normal
        // keyboard behavior.
        if (contentView == null || !containsTextEditor(contentView)) {
            w.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        w.setContentView(R.layout.alert_dialog);

        // A fully transparent background, so only the layout's own drawables show around the
        // panels.
        w.setBackgroundDrawable(new ColorDrawable(0));

        setupPanels();
    }

    private void setupPanels() {
        Window window = this.window;

        LinearLayout topPanel = (LinearLayout) window.findViewById(R.id.contentPanel);
        setupMessagePanel(topPanel);

        titleView = (TextView) window.findViewById(R.id.alertTitle);
        titleView.setText(title);
        if (titleColor != -1) {
            titleView.setTextColor(titleColor);
        }
        if (titleGravity != -1) {
            titleView.setGravity(titleGravity);
        }

        // When no button is visible, a theme attribute decides whether the bar shrinks to a 10 dp
        // strip with its divider hidden (at density 2.0 that is 20 px) or is removed entirely.
        boolean hasButtons = setupButtons();
        View fullParentPanel = window.findViewById(R.id.buttonPanel);
        if (!hasButtons) {
            if (shouldShowEmptyButtonBar(context)) {
                final float scale = context.getResources().getDisplayMetrics().density;
                final LinearLayout.LayoutParams lpb = (LinearLayout.LayoutParams) fullParentPanel.getLayoutParams();
                lpb.height = (int) (10 * scale);
                fullParentPanel.setLayoutParams(lpb);
                window.findViewById(R.id.centerBottomDivider).setVisibility(View.GONE);
            } else {
                fullParentPanel.setVisibility(View.GONE);
            }
        }

        // The custom view fills the custom panel. When a list is present, the panel's weight drops
        // to 0, so the list, which setupMessagePanel gives weight 1, takes the remaining height.
        if (contentView != null) {
            FrameLayout customPanel = (FrameLayout) this.window.findViewById(R.id.customPanel);
            FrameLayout custom = (FrameLayout) this.window.findViewById(R.id.customPanel);
            custom.addView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            if (listView != null) {
                ((LinearLayout.LayoutParams) customPanel.getLayoutParams()).weight = 0;
            }
        } else {
            this.window.findViewById(R.id.customPanel).setVisibility(View.GONE);
        }
    }

    /**
     * With a message, the text is shown inside the scroll view. Without one, the message view is
     * removed, and either a list replaces the scroll view in the content panel or the whole
     * content panel is hidden.
     */
    private void setupMessagePanel(LinearLayout contentPanel) {

        scrollView = (ScrollView) window.findViewById(R.id.scrollView);
        // Not focusable, so key focus does not stop on the scroll container.
        scrollView.setFocusable(false);

        messageView = (TextView) window.findViewById(R.id.message);
        // Returns early when the layout has no message view, leaving the content panel as
        // inflated.
        if (messageView == null) {
            return;
        }

        if (messageText != null) {
            messageView.setText(messageText);
        } else {
            messageView.setVisibility(View.GONE);
            scrollView.removeView(messageView);

            if (listView != null) {
                contentPanel.removeView(window.findViewById(R.id.scrollView));
                contentPanel.addView(listView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                // Height 0 with weight 1 lets the content panel stretch over the free height.
                contentPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f));
            } else {
                contentPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a bit mask of the visible buttons (1 positive, 2 negative, 4 neutral) and returns
     * whether it is non-zero. Every button gets the shared click listener, even a hidden one; null
     * or empty text hides a button.
     */
    private boolean setupButtons() {
        int whichButtons = 0;

        positiveButton = (Button) window.findViewById(R.id.button1);
        positiveButton.setOnClickListener(buttonListener);

        if (TextUtils.isEmpty(positiveText)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(positiveText);
            positiveButton.setVisibility(View.VISIBLE);

            whichButtons = BIT_BUTTON_POSITIVE;
        }
        // The color is applied whether or not the button is visible.
        if (positiveTextColor != -1) {
            positiveButton.setTextColor(positiveTextColor);
        }

        negativeButton = (Button) window.findViewById(R.id.button2);
        negativeButton.setOnClickListener(buttonListener);

        if (TextUtils.isEmpty(negativeText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);

            whichButtons |= BIT_BUTTON_NEGATIVE;
        }
        if (negativeTextColor != -1) {
            negativeButton.setTextColor(negativeTextColor);
        }

        neutralButton = (Button) window.findViewById(R.id.button3);
        neutralButton.setOnClickListener(buttonListener);

        if (TextUtils.isEmpty(neutralText)) {
            neutralButton.setVisibility(View.GONE);
        } else {
            neutralButton.setText(neutralText);
            neutralButton.setVisibility(View.VISIBLE);

            whichButtons |= BIT_BUTTON_NEUTRAL;
        }

        // A single visible button is centered when the theme asks for it
        if (shouldCenterButtons(context)) {
            // Exact comparisons mean a button is centered only when it is the sole visible one; a
            // mask of 3 matches no branch.
            if (whichButtons == BIT_BUTTON_POSITIVE) {
                centerButton(positiveButton);
            } else if (whichButtons == BIT_BUTTON_NEGATIVE) {
                centerButton(negativeButton);
            } else if (whichButtons == BIT_BUTTON_NEUTRAL) {
                centerButton(neutralButton);
            }
        }
        // separateline1 shows when any button other than positive is visible. separateline2 shows
        // when the mask has bits outside positive alone and outside negative alone. For positive
        // plus negative (mask 3) both show; for negative only (mask 2) just separateline1; for
        // positive only (mask 1) neither.
        ImageView separate1 = (ImageView) window.findViewById(R.id.separateline1);
        ImageView separate2 = (ImageView) window.findViewById(R.id.separateline2);
        separate1.setVisibility(View.GONE);
        separate2.setVisibility(View.GONE);
        if (whichButtons != 0) {
            if ((whichButtons & ~BIT_BUTTON_POSITIVE) != 0) {
                separate1.setVisibility(View.VISIBLE);
            }
        }
        if ((whichButtons & ~BIT_BUTTON_NEGATIVE) != 0 && (whichButtons & ~BIT_BUTTON_POSITIVE) != 0) {
            separate2.setVisibility(View.VISIBLE);
        }

        // Applies a focusButton call made before the button views existed.
        focusButton(focusedWhich);
        return whichButtons != 0;
    }

    /**
     * A theme without the attribute leaves outValue.data at 0, giving false;
     * shouldShowEmptyButtonBar behaves the same way.
     */
    private static boolean shouldCenterButtons(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogCenterButtons,
                outValue, true);
        return outValue.data != 0;
    }

    private static boolean shouldShowEmptyButtonBar(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogShowEmptyButtonBar,
                outValue, true);
        return outValue.data != 0;
    }

    /**
     * Weight 1 makes the button share the row with the left and right spacers made visible here,
     * which keeps it in the middle.
     */
    private void centerButton(Button button) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.weight = 1.0f;
        button.setLayoutParams(params);
        window.findViewById(R.id.leftSpacer).setVisibility(View.VISIBLE);
        window.findViewById(R.id.rightSpacer).setVisibility(View.VISIBLE);
    }

    /**
     * All setButton overloads lead to storeButton; the legacy setButton, setButton2 and setButton3
     * forms map to positive, negative and neutral in that order.
     */
    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
        storeButton(whichButton, text, null, msg);
    }

    @Override
    public void setButton(int whichButton, CharSequence text,
                          DialogInterface.OnClickListener listener) {
        storeButton(whichButton, text, listener, null);
    }

    @Override
    public void setButton(CharSequence text, Message msg) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, msg);
    }

    @Override
    public void setButton2(CharSequence text, Message msg) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, msg);
    }

    @Override
    public void setButton3(CharSequence text, Message msg) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, msg);
    }

    @Override
    public void setButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    @Override
    public void setButton2(CharSequence text, final DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    @Override
    public void setButton3(CharSequence text, final DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
    }

    public void setPositiveButton(CharSequence text, int textColor, final DialogInterface.OnClickListener listener) {
        setButtonColored(DialogInterface.BUTTON_POSITIVE, text, textColor, listener);
    }

    public void setNegativeButton(CharSequence text, int textColor, final DialogInterface.OnClickListener listener) {
        setButtonColored(DialogInterface.BUTTON_NEGATIVE, text, textColor, listener);
    }

    private void setButtonColored(int whichButton, CharSequence text, int textColor, final DialogInterface.OnClickListener listener) {
        storeColoredButton(whichButton, text, textColor, listener, null);
    }

    /**
     * A listener is wrapped in a Message whose target is the handler, with what set to the button
     * constant and obj set to the listener; a given Message is kept as is and takes precedence. A
     * second call for the same button replaces its text and message. Any value other than the
     * three button constants throws IllegalArgumentException. Nothing reaches the views here, so
     * buttons set after creation do not appear.
     */
    private void storeButton(int whichButton, CharSequence text,
                             DialogInterface.OnClickListener listener, Message msg) {
        if (msg == null && listener != null) {
            msg = handler.obtainMessage(whichButton, listener);
        }
        switch (whichButton) {

            case DialogInterface.BUTTON_POSITIVE:
                positiveText = text;
                positiveMessage = msg;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                negativeText = text;
                negativeMessage = msg;
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                neutralText = text;
                neutralMessage = msg;
                break;

            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * Same as storeButton but also records the text color; passing -1 keeps the theme color.
     */
    private void storeColoredButton(int whichButton, CharSequence text, int textColor,
                                    DialogInterface.OnClickListener listener, Message msg) {
        if (msg == null && listener != null) {
            msg = handler.obtainMessage(whichButton, listener);
        }
        switch (whichButton) {

            case DialogInterface.BUTTON_POSITIVE:
                positiveText = text;
                positiveTextColor = textColor;
                positiveMessage = msg;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                negativeText = text;
                negativeTextColor = textColor;
                negativeMessage = msg;
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                neutralText = text;
                neutralTextColor = textColor;
                neutralMessage = msg;
                break;

            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * One bit per button, so setupButtons can combine them in a single mask.
     */
    private static final int BIT_BUTTON_POSITIVE = 1;
    private static final int BIT_BUTTON_NEGATIVE = 2;
    private static final int BIT_BUTTON_NEUTRAL = 4;

    View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each stored Message is copied with Message.obtain because a sent Message is recycled
            // after dispatch, and the original must survive for later clicks.
            Message m = null;
            if (v == positiveButton && positiveMessage != null) {
                m = Message.obtain(positiveMessage);
            } else if (v == negativeButton && negativeMessage != null) {
                m = Message.obtain(negativeMessage);
            } else if (v == neutralButton && neutralMessage != null) {
                m = Message.obtain(neutralMessage);
            }
            if (m != null) {
                m.sendToTarget();
            }

            // The dismiss message is queued on the same Handler after the click message, so the
            // listener runs before the dialog is dismissed.
            if (focusedButton != v) {
                handler.obtainMessage(ButtonHandler.DISMISS_WHAT, AlertDialogBase.this).sendToTarget();
            }

        }
    };

    /**
     * Holds the dialog weakly so queued messages do not keep it alive; once it is collected,
     * mDialog.get() returns null and listeners receive null.
     */
    private static final class ButtonHandler extends Handler {
        /**
         * Does not collide with DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
         * BUTTON_NEUTRAL, which are -1, -2 and -3.
         */
        private static final int DISMISS_WHAT = 1;

        private WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // A button message carries its listener in obj; the dismiss message carries the dialog
            // itself.
            switch (msg.what) {

                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                    break;

                case DISMISS_WHAT:
                    ((DialogInterface) msg.obj).dismiss();
            }
        }
    }

}
