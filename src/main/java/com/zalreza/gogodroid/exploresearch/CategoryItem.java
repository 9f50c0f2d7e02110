package com.zalreza.gogodroid.exploresearch;

import org.json.JSONObject;

/**
 * A category: a row of the categories screen (image, name, find id and type) or an entry of a
 * place's "categories" list ({id, name}). It prints as its name.
 */
public class CategoryItem {

	public int imageName;
	public String categoryName;
	public String categoryId;
	public String categoryType;

	public CategoryItem(int imageName, String categoryName, String categoryId, String categoryType) {
		this.imageName = imageName;
		this.categoryName = categoryName;
		this.categoryId = categoryId;
		this.categoryType = categoryType;
	}

	public CategoryItem(JSONObject categoryJson) {
		categoryId = categoryJson.optString("id", null);
		categoryName = categoryJson.optString("name", "");
		categoryType = "Category";
	}

	public String getCategoryName() {
		return categoryName;
	}

	@Override
	public String toString() {
		return categoryName;
	}
}
