/*
 * Static helpers switch one tab indicator of a TabHostActivity by index: enableTab changes only
 * its enabled state, while setTabInvisible also hides it (INVISIBLE keeps its space) or shows it.
 */
package com.evrizo.mobile.android.ui;

import android.view.View;

public abstract class TabWidgetHelper {
	
	public static final void enableTab(TabHostActivity tha, boolean state, int index) {
	    tha.getTabHost().getTabWidget().getChildTabViewAt(index).setEnabled(state);
	}
	
	public static final void setTabInvisible(TabHostActivity tha, boolean state, int index) {
		tha.getTabHost().getTabWidget().getChildTabViewAt(index).setEnabled(state);
		if (!state)
			tha.getTabHost().getTabWidget().getChildTabViewAt(index).setVisibility(View.INVISIBLE) ;
		else
			tha.getTabHost().getTabWidget().getChildTabViewAt(index).setVisibility(View.VISIBLE) ;
	}
}
