package com.fenvotix.radiogranada.objects;

/**
 * One audio clip of a news item. The length is a primitive, so a clip without one stores 0.
 */
public class Audio
{
	private String codNew;
	private String url;
	private long length;

	public String getCodNew() {
		return codNew;
	}
	public void setCodNew(String codNew) {
		this.codNew = codNew;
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
}
