/*
 * Data for one list row: two texts and a footer, two icon ids with their intents, a presence type
 * and an activity flag. The fields are public and are set directly after construction.
 */
package com.evrizo.mobile.android.ui;

import android.content.Context;
import android.content.Intent;

public class RowEntry{
	public enum Type{Standard, Progress, Header};
	public enum PresenceType{Other, Role, Activity, Timed, Note};

	public Context context = null;
	
	public int actionIconId = -1;
	public int secondActionIconId = -1;
	
	public Intent intent = null;
	public Intent secondIntent = null;
	
	public String text1 = null;
	public String text2 = null;
	public String footer = null;
	
	public PresenceType presenceType = PresenceType.Other;
	public boolean activity = false;
	
	/**
	 * Final, so every entry is Standard.
	 */
	public final Type type = Type.Standard;
	
	public RowEntry(Context context){
		this.context = context;
	}
}
