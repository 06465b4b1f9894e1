/*
 * Builds outgoing request JSON. opRequest2JSON wraps an OperationRequest as an object with
 * "codRequest" and "data", and the service methods build the per-operation bodies that can be
 * placed in that data.
 */
package com.fenvotix.base.exports.json;

import com.fenvotix.base.model.OperationRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExporsJSON {
	public static JSONObject opRequest2JSON(OperationRequest request) throws JSONException{
		JSONObject opRequestJSON = new JSONObject();
		opRequestJSON.put("codRequest", request.getCodRequest());
		// Data is added only when it is a JSONObject, which is used as is, or a HashMap, which is
		// copied into a new JSONObject; null or any other type leaves the "data" key out.
		if(request.getData() != null)
		{
			if(request.getData() instanceof JSONObject){
				opRequestJSON.put("data", request.getData());
			}else if(request.getData() instanceof HashMap){
				JSONObject data = new JSONObject((HashMap) request.getData());
				opRequestJSON.put("data", data);
			}
		}
		return opRequestJSON;
	}
	
	
	// Metodos para obtencion de JSONObject de solicitud operacion
	public static JSONObject serviceNews() throws JSONException{
		return new JSONObject ();
	}
	
	public static JSONObject servicePodcasts() throws JSONException{
		return new JSONObject ();
	}
	
	public static JSONObject serviceRegister(String token) throws JSONException{
		// The register body carries the token under "t", with "dt" fixed to the text "0".
		JSONObject service = new JSONObject ();
		service.put("dt", "0");
		service.put("t", token);
		return service;
	}
}
