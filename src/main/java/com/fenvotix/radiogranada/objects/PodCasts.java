package com.fenvotix.radiogranada.objects;

import java.util.GregorianCalendar;

/**
 * One podcast. The length is a primitive, so a podcast without one stores 0.
 */
public class PodCasts
{
	private String codPod;
	private String title;
	private String subtitle;
	private String duration;
	private String resume;
	private String autor;
	private String url;
	private long length;
	private GregorianCalendar date;

	public String getCodPod() {
		return codPod;
	}
	public void setcodPod(String codPod) {
		this.codPod = codPod;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getResume() {
		return resume;
	}
	public void setResume(String resume) {
		this.resume = resume;
	}
	public String getAutor() {
		return autor;
	}
	public void setAutor(String autor) {
		this.autor = autor;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	public GregorianCalendar getDate() {
		return date;
	}
	public void setDate(GregorianCalendar date) {
		this.date = date;
	}
}
