package com.fenvotix.base.model;

/**
 * Answer of a backend operation: "status" (STATUS_OK on success), "statusMessage" and "data",
 * which ImportsJSON fills with a JSONObject.
 */
public class OperationResult {
	public static final String STATUS_OK = "OK";

	String status;
	String statusMessage;
	Object data;
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
	
}
