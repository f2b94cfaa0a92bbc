/*
 * Holds references to one list row's child views, together with a package-private link to the
 * RowEntry last stored for that row.
 */
package com.evrizo.mobile.android.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RowViewCache{
	public ImageView presenceIcon;
	public ImageView primaryIcon;
	public TextView text1;
	public TextView text2;
	public TextView footer;
	
	public View secondaryActionDivider;
	public ImageView actionIcon;
	public ImageView secondaryActionButton;
	
	public ProgressBar progressBar;
	
	public boolean activity;
	
	RowEntry entry;
}
