package com.alnoto.nemo.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

// Strip of EveTabItem tabs: one is selected at a time, a tap selects it and tells the listener.
public class EveTabView extends LinearLayout {
	private final ArrayList<EveTabItem> tabs = new ArrayList<EveTabItem>();
	private final ArrayList<String> keys = new ArrayList<String>();
	private int currentTab = 0;
	private TabClickListener tabClickListener;

	public interface TabClickListener {
		void onTabClick(String name, int index);
	}

	public EveTabView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void addTab(String key, String title) {
		final EveTabItem tab = new EveTabItem(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine(true);
		tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = tabs.indexOf(tab);
				setCurrentTab(index);
				if (tabClickListener != null) {
					tabClickListener.onTabClick(keys.get(index), index);
				}
			}
		});
		tab.updateSelected(tabs.size() == currentTab);
		tabs.add(tab);
		keys.add(key);
		addView(tab);
	}

	public void setCurrentTab(int index) {
		if (index < 0 || index >= tabs.size()) {
			return;
		}
		currentTab = index;
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).updateSelected(i == index);
		}
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public void setOnClickListener(TabClickListener listener) {
		tabClickListener = listener;
	}
}
