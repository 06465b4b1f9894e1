/*
 * Sends HTTP POST requests through Apache HttpClient and handles the replies in three ways: JSON
 * replies become an OperationResult through ImportsJSON, raw replies come back as a stream, and
 * batches of downloads are written to files. Each method builds its own DefaultHttpClient and sets
 * connect and read timeouts, in milliseconds, only for the values that are non-null. It accepts
 * only status 200. The single-request methods log a failure and throw it wrapped in a
 * UXSException, while the batch method collects its failures in a list. The two JSON methods shut
 * the client down in finally, after the reply is fully read.
 */
package com.fenvotix.radiogranada.utils;

import android.util.Log;

import com.fenvotix.base.UXSException;
import com.fenvotix.base.imports.json.ImportsJSON;
import com.fenvotix.base.model.OperationResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class ComUtils {
	
	// Envía objeto JSON indicando la dirección de destino.
	public static OperationResult sendJSONData(String url, JSONObject jso, String encoding) throws UXSException {

		// With both timeouts null no BasicHttpParams object is built, so the client keeps its
		// default parameters.
		return sendJSONData(url, jso, encoding, null, null);
	}

	/**
	 * Posts the text of jso as the body and reads only the first line of the reply, so the
	 * server's JSON must fit on a single line.
	 */
	public static OperationResult sendJSONData(String url, JSONObject jso, String encoding, Integer timeOutConnection, Integer timeOutData) throws UXSException {
		
		OperationResult opRes = null;
		BasicHttpParams httpParameters = null;

		// Params are built only when at least one timeout is given. For example,
		// timeOutConnection=5000 with timeOutData=null sets only the connection timeout.
		if (timeOutConnection != null || timeOutData != null) {
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			httpParameters = new BasicHttpParams();

			if (timeOutConnection != null) {
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutConnection);
			}
			if (timeOutData != null) {
				HttpConnectionParams.setSoTimeout(httpParameters, timeOutData);
			}
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();    
		if (httpParameters != null) {
			httpclient.setParams(httpParameters);
		}

        try {   
	        HttpPost httpPost = new HttpPost(url);  
	        // StringEntity(String) encodes the body with the library's default charset, whatever
	        // the encoding argument says. That argument only controls how the reply is read.
	        StringEntity se = new StringEntity(jso.toString()); 
	        httpPost.setEntity(se);
	            
	        //sets a request header so the page receving the request will know what to do with it 
	        httpPost.setHeader("Accept", "application/json");
	        httpPost.setHeader("Content-type", "application/json");

	        //this hold the server answer
	        HttpResponse response = httpclient.execute(httpPost);
	        // Any status other than 200, including other 2xx codes such as 204, becomes an
	        // exception carrying the reason phrase. The catch below then wraps it again.
	        if (response.getStatusLine().getStatusCode() != 200) {
	        	throw new Exception(response.getStatusLine().getReasonPhrase());	        	
	        }

	        BufferedReader reader;
	        String respon = null;
	        // A null encoding makes InputStreamReader use the platform's default charset.
	        if (encoding != null) {
	        	reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), encoding)); 
	        } else {
	        	reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent())); 
	        }
	        
	        respon = reader.readLine();
	        // readLine returns null only when the body has no characters at all, and that case is
	        // reported as "Respuesta vacía".
	        if (respon == null) {
	        	throw new Exception("Respuesta vacía");
	        }
	        JSONObject jsonrespon = new JSONObject(respon);
	        opRes = ImportsJSON.JSON2OperationResult(jsonrespon);
		} catch (Exception e) {
			Log.e("ComUtils.sendJSONData", e.toString());
			// Connection errors, bad statuses, empty replies and JSON parse errors all surface as
			// this same UXSException, with the original error kept as the cause.
			throw new UXSException("ComException", "Error de conexión", "Error obteniendo datos del servidor", e);
		} finally {
			// Closes the connection and its response.
			httpclient.getConnectionManager().shutdown();
		}
		// opRes is only reached on the success path, because every failure throws first.
		return opRes;
	}
	
	
	/**
	 * Posts an empty request with no Accept or Content-type headers. The reply is handled as in
	 * sendJSONData: one line is read, parsed as JSON and turned into an OperationResult.
	 */
	public static OperationResult invokeService(String url, String encoding, Integer timeOutConnection, Integer timeOutData) throws UXSException {

		BasicHttpParams httpParameters = null;

		if (timeOutConnection != null || timeOutData != null) {
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			httpParameters = new BasicHttpParams();

			if (timeOutConnection != null) {
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutConnection);
			}
			if (timeOutData != null) {
				HttpConnectionParams.setSoTimeout(httpParameters, timeOutData);
			}
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();    
		if (httpParameters != null) {
			httpclient.setParams(httpParameters);
		}

		try {   
	
	        HttpPost httpPost = new HttpPost(url);  

	        //this hold the server answer
	        HttpResponse response = httpclient.execute(httpPost);
	        if (response.getStatusLine().getStatusCode() != 200) {
	        	throw new Exception(response.getStatusLine().getReasonPhrase());	        	
	        }
	        OperationResult opR;

	        BufferedReader reader;
	        String respon = null;
	        if (encoding != null) {
	        	reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), encoding)); 
	        } else {
	        	reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent())); 
	        }
	        
	        respon = reader.readLine();
	        if (respon == null) {
	        	throw new Exception("Respuesta vacía");
	        }
	        JSONObject jsonrespon = new JSONObject(respon);
	        opR = ImportsJSON.JSON2OperationResult(jsonrespon);

	        return opR;
	        
		} catch (Exception e) {
			// Errors from this method are logged under the sendJSONData tag, while the thrown
			// exception names invokeService.
			Log.e("ComUtils.sendJSONData", e.toString());
			throw new UXSException("ComUtils.invokeService", "Error de conexión", "Error obteniendo datos del servidor", e);
		} finally {
			// Closes the connection and its response.
			httpclient.getConnectionManager().shutdown();
		}

	}

	
	/**
	 * Hands back the reply body without reading it. The client is not shut down here, so the
	 * stream stays readable after return, and the caller reads it and closes it, as ImgsUtils does
	 * after decoding.
	 */
	public static InputStream getDataFromURL(String url, Integer timeOutConnection, Integer timeOutData) throws UXSException	{
		InputStream inpS = null;
		
		BasicHttpParams httpParameters = null;

		if (timeOutConnection != null || timeOutData != null) {
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			httpParameters = new BasicHttpParams();

			if (timeOutConnection != null) {
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutConnection);
			}
			if (timeOutData != null) {
				HttpConnectionParams.setSoTimeout(httpParameters, timeOutData);
			}
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();    
		if (httpParameters != null) {
			httpclient.setParams(httpParameters);
		}

        try {   
	        HttpPost httpPost = new HttpPost(url);  
	        
	        // Send data
	        HttpResponse response = httpclient.execute(httpPost);
	        // Only 200 is accepted; any other code throws with the server's reason phrase.
	        int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != 200) {
	        	throw new Exception(response.getStatusLine().getReasonPhrase());
	        }
	        
	        // Generar inputStream
	        inpS = response.getEntity().getContent();
	        
		} catch (Exception e) {
			Log.e("ComUtils.getDataFromURL", e.toString());
			throw new UXSException("ComException", "Error de conexión", "Error obteniendo datos del servidor", e);
		}
        
        return inpS;
	}
	
	/**
	 * Uses no timeouts, so the client keeps its defaults.
	 */
	public static InputStream getDataFromURL(String url) throws UXSException	{
		return getDataFromURL(url, null, null);
	}

	
	@SuppressWarnings("resource")
	public static ArrayList<UXSException> saveDataFromUrl(String[] urls, String[] dests) {
		return saveDataFromUrl(urls, dests, null, null);
	}

	/**
	 * Uses no timeouts; each pair is downloaded as in the overload below.
	 */
	@SuppressWarnings("resource")
	public static ArrayList<UXSException> saveDataFromUrl(String[] urls, String[] dests, Integer timeOutConnection, Integer timeOutData) {
		
        InputStream inpS = null;
        FileOutputStream fos = null;
        ArrayList<UXSException> exceps = new ArrayList<UXSException>();
		// A single 100 KB buffer is reused for every download in the batch.
		byte[] buf = new byte[100*1024];

		// All URLs share one client and its timeouts, so each connection has to be released before
		// the next request.
		DefaultHttpClient httpclient = new DefaultHttpClient();    
		BasicHttpParams httpParameters = null;

		if (timeOutConnection != null || timeOutData != null) {
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			httpParameters = new BasicHttpParams();

			if (timeOutConnection != null) {
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutConnection);
			}
			if (timeOutData != null) {
				HttpConnectionParams.setSoTimeout(httpParameters, timeOutData);
			}
		}

		if (httpParameters != null) {
			httpclient.setParams(httpParameters);
		}

		for (int i = 0; i < urls.length; i++) {
			String url = urls[i];
			String dest = dests[i];
			
	        try   {
		        HttpPost httpPost = new HttpPost(url);  
		        
		        // Send data
		        HttpResponse response = httpclient.execute(httpPost);
		        
		        File f = new File(dest);
		        // The old file is deleted before the status is checked, so a non-200 reply leaves
		        // no file at dest instead of a stale copy.
		        f.delete();
		        
		        if (response.getStatusLine().getStatusCode() == 200) {
		        	fos = new FileOutputStream(dest);
			        inpS = response.getEntity().getContent();
			        int len;
			        // Copiar archivos
			        while ((len = inpS.read(buf)) > 0) {
			        	fos.write(buf, 0, len);
			        }
			        fos.close();
			        inpS.close();
		        	
		        } else {
		        	// Error en la descarga
		        	exceps.add(new UXSException("COMM_EXCEPTION", "Error descargando desde: \"" + url + "\"", response.getStatusLine().getReasonPhrase(), null));
		        }
				response.getEntity().consumeContent(); // releases the connection for the next URL
	        } catch (Exception e) {
	        	// Error en las comunicaciones con el servidor. The file is closed and the connection
	        	// given back for the next URL.
	        	try {
	        		// fos and inpS may still hold streams from an earlier, already closed
	        		// download. Errors while closing are ignored so that the error recorded is the
	        		// original one.
	        		if (fos != null) fos.close();
	        		if (inpS != null) inpS.close();
	        	} catch (Exception ce) {
	        	}
				// The message and detail texts here are the reverse of those in the non-200 case
				// above, so the URL appears in the detail text.
				exceps.add(new UXSException("COMM_EXCEPTION", "Error obteniendo datos del servidor", "Error descargando desde: \"" + url + "\"", e));
	        }
		}
		// An empty list is turned into null, so callers test for null to detect full success.
		if (exceps.size() <= 0)
			exceps = null;
        return exceps;
	}

}
