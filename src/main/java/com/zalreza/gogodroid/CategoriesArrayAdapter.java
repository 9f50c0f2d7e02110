/*
 * Adapter that shows each CategoryItem as a row with an icon and a name. The list passed in is
 * kept both by the base class and in values, and getView reads rows from values.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.holoeverywhere.LayoutInflater;

public class CategoriesArrayAdapter extends ArrayAdapter<CategoryItem> {
	private final Context context;
	private final List<CategoryItem> values;

	public CategoriesArrayAdapter(Context context,
			List<CategoryItem> categoriesList) {
		super(context, R.layout.rowlayout, categoriesList);
		this.context = context;
		this.values = categoriesList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated for every position and the recycled convertView is not used; the
		// layout is not the one given to the superclass.
		View rowView = inflater.inflate(R.layout.explore_categories_rowlayout,
				parent, false);
		TextView textView = (TextView) rowView
				.findViewById(R.id.explore_rowlayout_textview);
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.explore_rowlayout_imageview);

		CategoryItem item = values.get(position);

		// imageName is used as a drawable resource id, and categoryName as the row text.
		imageView.setImageResource(item.imageName);
		textView.setText(item.categoryName);

		return rowView;
	}
}
