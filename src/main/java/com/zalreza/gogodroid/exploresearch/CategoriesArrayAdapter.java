/*
 * Shows each CategoryItem as a row with its icon and name, reusing a recycled row when the list
 * supplies one.
 */
package com.zalreza.gogodroid.exploresearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalreza.gogodroid.R;

import java.util.List;

public class CategoriesArrayAdapter extends ArrayAdapter<CategoryItem> {
	private final Context context;
	private final List<CategoryItem> values;

	public CategoriesArrayAdapter(Context context, List<CategoryItem> values) {
		// Resource id 0 is passed because getView inflates its own row layout instead of relying
		// on the base adapter's.
		super(context, 0, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.explore_categories_rowlayout, parent, false);
		}
		
		// Looked up on every call, including for recycled rows, and then overwritten, so no stale
		// icon or text is left behind.
		TextView textView = (TextView)rowView.findViewById(R.id.explore_rowlayout_textview);
		ImageView imageView = (ImageView)rowView.findViewById(R.id.explore_rowlayout_imageview);

		CategoryItem categoryItem = values.get(position);
		
		// imageName is used as a drawable resource id, not a file name.
		imageView.setImageResource(categoryItem.imageName);
		textView.setText(categoryItem.categoryName);

		return rowView;
	}
}
