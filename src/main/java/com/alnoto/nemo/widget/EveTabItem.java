package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alnoto.nemo.R;

/**
 * TextView that adds a custom selected state to its drawable state, so a state-list background can
 * style the tab; the flag is kept here, apart from View's own selected flag.
 */
public class EveTabItem extends TextView {
	public static final int STATE_SELECTED = R.attr.state_selected;
	private boolean selected = false;

	public EveTabItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EveTabItem(Context context) {
		this(context, null);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the custom state. When the tab is unselected, 0 is merged
		// in and matches no state.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		int[] stateSet= new int[1];
		stateSet[0] = 0;
		if (selected) {
			stateSet[0] = STATE_SELECTED;
		}
		mergeDrawableStates(drawableState, stateSet);
		return drawableState;
	}

	public void updateSelected(boolean selected) {
		this.selected = selected;
		// The drawable state is rebuilt so the new flag reaches onCreateDrawableState.
		refreshDrawableState();
	}

	public boolean isSelected() {
		return selected;
	}
	
	public void toggleSelected() {
		updateSelected(!isSelected());
	}
}
