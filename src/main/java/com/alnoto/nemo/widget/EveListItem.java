/*
 * List row that tracks selected and playing flags and turns them into custom drawable states.
 * Selection is mirrored in an optional select checkbox, whose clicks toggle the row and report the
 * new value to the adapter given through setAdapter. An optional play-state ViewFlipper shows
 * child 0 while playing and child 1 otherwise. Child views are looked up after inflation, and the
 * references are dropped on detach.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.SectionedListAdapter;
import com.alnoto.nemo.util.Logger;

public class EveListItem extends LinearLayout implements View.OnClickListener,View.OnLongClickListener {
    public static final int STATE_SELECTED = R.attr.state_selected;
    public static final int STATE_PLAYING = R.attr.state_playing;

    CheckBox checkBox;
    ViewFlipper playStateFlipper;
    SectionedListAdapter<?> adapter;
    long itemId;

    private boolean selected;
    private boolean playing;

    public EveListItem(Context context) {
        super(context);
    }

    public EveListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EveListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        checkBox = (CheckBox) findViewById(R.id.select);
        if (checkBox != null) checkBox.setOnClickListener(this);

        View view = findViewById(R.id.play_state);
        if (view instanceof ViewFlipper) playStateFlipper = (ViewFlipper) view;

        TextView tv = (TextView) findViewById(R.id.custom_title_normal_text);
        // Marks the title selected, which TextView needs before a marquee ellipsis scrolls.
        if (tv != null) tv.setSelected(true);
        super.onFinishInflate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // After this, isSelected reads the View flag and the checkbox no longer drives selection.
        super.onDetachedFromWindow();
        if (checkBox != null) {
            checkBox.setOnClickListener(null);
            checkBox = null;
        }
        playStateFlipper = null;
        adapter = null;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots hold the custom states, and an unused slot stays 0, which ends the state
        // list. Selected and playing fill both slots; playing alone takes the first slot.
        final int[] drawState = super.onCreateDrawableState(extraSpace + 2);
        int[] states = new int[]{0, 0};
        if (selected) {
            states[0] = STATE_SELECTED;
            if (playing) {
                states[1] = STATE_PLAYING;
            }
        } else if (playing) {
            states[0] = STATE_PLAYING;
        }
        mergeDrawableStates(drawState, states);
        return drawState;
    }

    @Override
    public void onClick(View view) {
        if (view == checkBox) {
            toggleSelected();
            // The row state is toggled first, so the adapter receives the value after the toggle.
            adapter.setItemSelected(this, isSelected());
        }
    }

    public void toggleSelected() {
        this.setSelectedInternal(!this.isSelected());
    }

    @Override
    public boolean isSelected() {
        // When a checkbox exists, its checked state decides selection instead of the View flag.
        if (checkBox == null) {
            return super.isSelected();
        } else {
            return checkBox.isChecked();
        }
    }

    /**
     * The private flag drives the drawable states; the checkbox is updated last so that isSelected
     * agrees with it.
     */
    public void setSelectedInternal(boolean selected) {
        this.selected = selected;
        this.refreshDrawableState();
        if (checkBox == null) {
            return;
        } else {
            checkBox.setChecked(selected);
        }
    }

    public void togglePlayState() {
        if (playStateFlipper == null) return;
        int index = playStateFlipper.getDisplayedChild();
        // Alternates between children 0 and 1, depending on which one is showing.
        index = index == 0 ? 1 : 0;
        playStateFlipper.setDisplayedChild(index);
    }

    public void setPlayState(boolean playing) {
        if (playStateFlipper == null) return;
        int index = playing ? 0 : 1;
        playStateFlipper.setDisplayedChild(index);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        this.refreshDrawableState();
        if (playStateFlipper == null) return;
        // The flipper is set to GONE while not playing, so it takes no space in the row.
        playStateFlipper.setVisibility(playing ? View.VISIBLE : View.GONE);
    }


    public void setAdapter(SectionedListAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public boolean onLongClick(View v) {
        Logger.debug("EveListItem", "onLongClick");
        // Returns false, so a long click is not consumed.
        return false;
    }

    public void setItemId(long id) {
        itemId = id;
    }

    public long getItemId() {
        return itemId;
    }
}
