/*
 * Holds one banner entry: its sort index, picture URL, link URL and type, plus the ImageView that
 * shows the picture and the small View used as its indicator dot, both created by the activity.
 */
package com.aldatia.news_three;

import android.view.View;
import android.widget.ImageView;

public class BannerItem {
	private int index;
	/**
	 * Set to 1 by the parser when the link URL is non-empty, otherwise 0.
	 */
	private int type = 0;
	private String picUrl = "";
	private String url = "";
	private View view;
	private ImageView imageView;


	public int getIndex() {
		return index;
	}
	public int getType() {
		return type;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public String getUrl() {
		return url;
	}
	public ImageView getImageView() {
		return imageView;
	}
	public View getView() {
		return view;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setView(View view) {
		this.view = view;
	}
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

}
