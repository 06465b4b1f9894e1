package com.fenvotix.radiogranada.objects;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * A news item with its categories, images and audio clips. The code is set with setCodInc and
 * read with getCodNew.
 */
public class News
{
	private String codNew;
	private String title;
	private String description;
	private String content;
	private String url;
	private GregorianCalendar date;
	private ArrayList<String> cats;
	private ArrayList<Images> images;
	private ArrayList<Audio> audio;

	public String getCodNew() {
		return codNew;
	}
	public void setCodInc(String codNew) {
		this.codNew = codNew;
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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public GregorianCalendar getDate() {
		return date;
	}
	public void setDate(GregorianCalendar date) {
		this.date = date;
	}
	public ArrayList<String> getCats() {
		return cats;
	}
	public void setCats(ArrayList<String> cats) {
		this.cats = cats;
	}
	public ArrayList<Images> getImages() {
		return images;
	}
	public void setImages(ArrayList<Images> images) {
		this.images = images;
	}
	public ArrayList<Audio> getAudio() {
		return audio;
	}
	public void setAudio(ArrayList<Audio> audio) {
		this.audio = audio;
	}
}
