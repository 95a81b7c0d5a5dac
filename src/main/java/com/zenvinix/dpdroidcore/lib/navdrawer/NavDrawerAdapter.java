/*
 * Turns an array of navigation drawer entries into list rows, picking one of three layouts for
 * each entry by its type: menu item, section label, or header for any other type. getView
 * dispatches on the type, while getItemViewType and getViewTypeCount let the list hand back only
 * recycled views of the matching layout. Each row builder inflates and styles its layout with
 * shared colors only when no recycled view is given, and it keeps the child views in a holder set
 * as the view's tag.
 */
package com.zenvinix.dpdroidcore.lib.navdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvinix.dpdroidcore.R;
import com.zenvinix.dpdroidcore.lib.Useful;

public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {
	private LayoutInflater inflater;

	public NavDrawerAdapter(Context context, int textViewResourceId, NavDrawerItem[] objects) {
		super(context, textViewResourceId, objects);
		this.inflater     = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavDrawerItem item = this.getItem(position);
		// Any type that is neither the item nor the section constant goes to the header layout,
		// which casts the entry to NavHeader.
		return (item.getType() == NavMenuItem.ITEM_TYPE) ? getItemView(convertView, parent, item) : (item.getType() == NavMenuSection.SECTION_TYPE) ? getSectionView(convertView, parent, item) : getHeaderView(convertView, parent, item);
	}
	
	public View getHeaderView(View convertView, ViewGroup parent, NavDrawerItem item) {
		NavHeader header = (NavHeader) item;

		View view = convertView;
		TextView labelView;

		if (convertView == null) {

			view = this.inflater.inflate(R.layout.navdrawer_header, parent, false);
			labelView = view.findViewById(R.id.tvnavheader_text);
			ImageView iconView = view.findViewById(R.id.navheader_icon);

			// Label and colors are applied only while inflating, so a recycled header view keeps
			// the text it was built with.
			labelView.setText(header.getLabel());
			view.setBackgroundColor(Useful.colorPrimary);
			labelView.setTextColor(Useful.colorAccentText);

			NavMenuItemHolder holder = new NavMenuItemHolder();
			holder.labelView = labelView;
			holder.iconView = iconView;

			view.setTag(holder);
		}
		
		return view;
	}

	public View getItemView(View convertView, ViewGroup parent, NavDrawerItem item) {
		NavMenuItem menuItem = (NavMenuItem) item;

		View view = convertView;
		NavMenuItemHolder holder = null;

		if (convertView == null) {

			view = this.inflater.inflate(R.layout.navdrawer_item, parent, false);
			TextView labelView = view.findViewById(R.id.navmenuitem_label);
			labelView.setTextColor(Useful.colorDefaultText);
			ImageView iconView = view.findViewById(R.id.navmenuitem_icon);

			holder = new NavMenuItemHolder();
			holder.labelView = labelView;
			holder.iconView = iconView;

			view.setTag(holder);
			view.setBackgroundColor(Useful.colorBgLight);
		}
		
		// A recycled view only ever comes from the same type bucket, so its tag is this holder
		// type and the cast holds.
		if (holder == null) holder = (NavMenuItemHolder) view.getTag();

		holder.labelView.setText(menuItem.getLabel());
		// getIcon is used as a drawable resource id.
		holder.iconView.setImageResource(menuItem.getIcon());

		return view;
	}

	public View getSectionView(View convertView, ViewGroup parent, NavDrawerItem item) {

		NavMenuSection section = (NavMenuSection) item;

		View view = convertView;
		NavMenuSectionHolder holder = null;

		if (convertView == null) {

			view = this.inflater.inflate(R.layout.navdrawer_section, parent, false);
			TextView labelView = view.findViewById(R.id.navmenusection_label);
			labelView.setBackgroundColor(Useful.colorMenuHeader);
			labelView.setTextColor(Useful.colorMenuHeaderText);

			holder = new NavMenuSectionHolder();
			holder.labelView = labelView;

			view.setTag(holder);
		}
		if (holder == null) holder = (NavMenuSectionHolder) view.getTag();

		holder.labelView.setText(section.getLabel());
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// The list uses this value as a recycling bucket index, so each type must lie from 0 to
		// getViewTypeCount() minus 1.
		return getItem(position).getType();
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows that report false here are not clickable or selectable in the list.
		return getItem(position).isEnabled();
	}

	@Override
	public int getViewTypeCount() {
		// One bucket each for the item, section and header layouts.
		return 3;
	}
	
	private static class NavMenuItemHolder {
		private TextView labelView;
		private ImageView iconView;
	}

	private class NavMenuSectionHolder {
		private TextView labelView;
	}
}
