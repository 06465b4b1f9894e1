/*
 * Mutable holder for a request code and an untyped payload, which ExporsJSON.opRequest2JSON
 * serializes.
 */
package com.fenvotix.base.model;

public class OperationRequest {
	String codRequest;
	Object data;
	
	public String getCodRequest() {
		return codRequest;
	}
	public void setCodRequest(String codRequest) {
		this.codRequest = codRequest;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
	
	
}
