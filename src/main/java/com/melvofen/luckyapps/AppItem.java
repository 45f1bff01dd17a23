/*
 * Holds the data for one list row: a fixed icon and tag, a title and description that can be
 * changed after creation, and a highlight flag that the adapter turns into a row background. The
 * tag carries whatever the row stands for, such as a database cell's table, column and rowid.
 */
package com.melvofen.luckyapps;

import android.graphics.drawable.Drawable;

/**
 * One row of a list: icon, title, description and the object it stands for.
 */
public class AppItem {
	private final Drawable icon;
	private String title;
	private String description;
	/**
	 * Null when the three-argument constructor is used.
	 */
	private final Object tag;
	private boolean highlighted = false;

	public AppItem(Drawable icon, String title, String description) {
		this(icon, title, description, null);
	}

	public AppItem(Drawable icon, String title, String description, Object tag) {
		this.icon = icon;
		this.title = title;
		this.description = description;
		this.tag = tag;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getTag() {
		return tag;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
