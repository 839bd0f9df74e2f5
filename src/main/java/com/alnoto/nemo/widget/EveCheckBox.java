/*
 * CheckBox whose click listener, once set, replaces the base click handling. performClick sends
 * the click accessibility event, plays the click sound and calls the listener directly. The base
 * class therefore does not toggle the checked state, so the listener must change it if needed.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.alnoto.nemo.R;

public class EveCheckBox extends CheckBox {
    protected View.OnClickListener onClickListener;

    public EveCheckBox(Context context) {
        super(context);
    }

    public EveCheckBox(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet, R.attr.checkboxStyle);
    }

    public EveCheckBox(Context paramContext, AttributeSet paramAttributeSet,
            int paramInt) {

        super(paramContext, paramAttributeSet, paramInt);
    }

    public boolean performClick() {
        if (this.onClickListener != null) {
            sendAccessibilityEvent(1);
            playSoundEffect(0);
            this.onClickListener.onClick(this);
            return true;
        }
        return super.performClick();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
        super.setOnClickListener(listener);
    }
}
