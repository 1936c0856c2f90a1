package com.beldetec.money.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.beldetec.money.R;

import java.util.ArrayList;

/**
 * Adapter for the list of icons to choose from.
 *
 */
public class IconAdapter extends ArrayAdapter<IconItem> {

	/** List of ui items to show */
	private ArrayList<IconItem> itemList = new ArrayList<>();
	
	/** Activity instance */
	private final Activity activity;
	
	/** Layout resource for the item */
	private final int layoutRes;
	
	/**
	 * Constructor of the icon adapter.
	 * 
	 * @param activity - parent activity
	 * @param layoutDefId - layout definition
	 * @param intItemList - initial list of items
	 */
	public IconAdapter(final Activity activity, final int layoutDefId, final ArrayList<IconItem> intItemList) {
		super(activity, layoutDefId, intItemList);
		layoutRes = layoutDefId;
		this.activity = activity;
		itemList = intItemList;
	}
	
	@Override
	public long getItemId(final int position) {
		// The item id is just the list position, so ids change if the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final IconItem item = itemList.get(position);
		
        IconViewHolder holder = null;

        // A recycled view is reused only if it carries an IconViewHolder; any other view, or none,
        // leads to a fresh inflate.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof IconViewHolder)) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without attaching to the parent, because the grid adds the returned view
            // itself.
            convertView = inflater.inflate(layoutRes, null, false);

            holder = new IconViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_image);
            convertView.setTag(holder);
        } else {
            holder = (IconViewHolder) convertView.getTag();
        }

        holder.iconView.setImageResource(item.imageRes);
        if (item.tinted) {
            // The tint colour comes from the theme attribute of the adapter's context.
            holder.iconView.setColorFilter(UiUtils.getThemeColor(getContext(), R.attr.handyImageTintColor), PorterDuff.Mode.SRC_ATOP);
        }
        // Set on every bind, so a recycled holder never keeps the name of the icon it showed
        // before.
        holder.iconName = item.name;
        
        return convertView;
	}
	
}
