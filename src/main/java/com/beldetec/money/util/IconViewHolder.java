package com.beldetec.money.util;

import android.widget.ImageView;

/** 
 * View holder for the icon adapters. 
 * 
 *
 */
public class IconViewHolder {
	
	/** Icon view */
	public ImageView iconView;
	
	/** The icon resource name */
	public String iconName;
	
}
