package com.fenvotix.radiogranada.objects;

/**
 * One image of a news item.
 */
public class Images
{
	private String codNew;
	private String description;
	private String url;

	public String getCodNew() {
		return codNew;
	}
	public void setCodNew(String codNew) {
		this.codNew = codNew;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
