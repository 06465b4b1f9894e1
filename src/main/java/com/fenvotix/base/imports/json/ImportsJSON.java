/*
 * Turns server JSON replies into the app's model objects. JSON2OperationResult unwraps the reply
 * envelope, and the news and podcast parsers map short keys onto News, Images, Audio and PodCasts
 * setters. JSON2NewList feeds each array element to JSON2New, which calls JSON2Cats, JSON2Images
 * and JSON2Audio for nested arrays; JSON2PodCastList works the same way through JSON2PodCast.
 * Absent keys are skipped, so their setters are never called. A JSONException or ParseException
 * propagates and aborts the whole list being built.
 */
package com.fenvotix.base.imports.json;

import android.annotation.SuppressLint;

import com.fenvotix.base.model.OperationResult;
import com.fenvotix.radiogranada.objects.Audio;
import com.fenvotix.radiogranada.objects.Images;
import com.fenvotix.radiogranada.objects.News;
import com.fenvotix.radiogranada.objects.PodCasts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ImportsJSON {

	/**
	 * Shared by every parse of an "f" field; the text must be day/month/year followed by 24-hour
	 * hours and minutes.
	 */
	private static SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
	
	public static OperationResult JSON2OperationResult(JSONObject jso) throws JSONException
	{
		OperationResult opR = null;
		if (jso != null){
			opR= new OperationResult();
			// Replies may come wrapped as {"response": {...}} or bare; after this step the same
			// keys are read from whichever level holds them.
			if(jso.has("response"))
				jso = jso.getJSONObject("response");
			if(jso.has("status")) opR.setStatus(jso.getString("status"));
			if(jso.has("statusMessage")) opR.setStatusMessage(jso.getString("statusMessage"));
			// The "data" value must be a JSON object; any other type makes getJSONObject throw
			// JSONException.
			if(jso.has("data")) opR.setData(jso.getJSONObject("data"));

		}
		return opR;
	}
	
	public static News JSON2New(JSONObject jsonObj) throws JSONException, ParseException{
	
		News noticia= null;
		
		if (jsonObj != null){
		
			noticia = new News();
			if (jsonObj.has("t")) noticia.setTitle(jsonObj.getString("t"));
			if(jsonObj.has("cod")){
				// The numeric code is kept as its decimal text, so 1234 becomes "1234".
				Long cod = jsonObj.getLong("cod");
				noticia.setCodInc(Long.toString(cod));
			}
			if (jsonObj.has("dp")) noticia.setDescription(jsonObj.getString("dp"));
			if(jsonObj.has("cp")) noticia.setContent(jsonObj.getString("cp"));
			if(jsonObj.has("u")) noticia.setUrl(jsonObj.getString("u"));
			if (jsonObj.has("f")){
				GregorianCalendar aux = new GregorianCalendar();
				// A date that does not match sdfDateTime throws ParseException, which fails this
				// news item and any list that contains it.
				aux.setTime(sdfDateTime.parse(jsonObj.getString("f")));
				noticia.setDate(aux);
			}
			if (jsonObj.has("cats")){
				noticia.setCats(JSON2Cats(jsonObj.getJSONArray("cats")));
			}
			if (jsonObj.has("iCs")){
				// Each image and audio entry is tagged with the code that getCodNew returns on the
				// news being built.
				noticia.setImages(JSON2Images(jsonObj.getJSONArray("iCs"), noticia.getCodNew()));
			}
			if(jsonObj.has("aus")){
				noticia.setAudio(JSON2Audio(jsonObj.getJSONArray("aus"),noticia.getCodNew()));
			}
		
		}
		
		return noticia;
	}
	
	public static ArrayList<Images> JSON2Images(JSONArray jsonArray, String cod_new) throws JSONException, ParseException{
			
		// An empty array yields null instead of an empty list, as in every list parser here, so
		// callers must check for null.
		if (jsonArray.length() == 0) {
			return null;			
		} else {
			ArrayList<Images> images = new ArrayList<Images>();
			for (int i=0; i< jsonArray.length(); i++){
				if (jsonArray.getJSONObject(i) != null)	{
					Images img=new Images();
	
					// "d" holds the description and "u" the URL; a missing key leaves that field
					// unset.
					if (jsonArray.getJSONObject(i).has("d")) img.setDescription(jsonArray.getJSONObject(i).getString("d"));
					if (jsonArray.getJSONObject(i).has("u")){
						String url = jsonArray.getJSONObject(i).getString("u");
						img.setUrl(url);
					}
					img.setCodNew(cod_new);
					
					images.add(img);
				}
			}
			return images;
		}			
	}
	
	public static ArrayList<String> JSON2Cats(JSONArray jsonArray) throws JSONException, ParseException{
		
		if (jsonArray.length() == 0) {
			return null;			
		} else {
			ArrayList<String> cats = new ArrayList<String>();
			for (int i=0; i< jsonArray.length(); i++){
				if (jsonArray.getString(i) != null){
					cats.add(jsonArray.getString(i));
				}
			}
			return cats;
		}		
	}
	
	public static ArrayList<Audio> JSON2Audio(JSONArray jsonArray, String cod_new) throws JSONException, ParseException{
		
		if (jsonArray.length() == 0) {
			return null;			
		} else {
			ArrayList<Audio> audios = new ArrayList<Audio>();
			for (int i=0; i< jsonArray.length(); i++){
				
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject != null){
					
					Audio au = new Audio();
					au.setCodNew(cod_new);
					
					// "le" is read as a long length and "ur" as the URL.
					if (jsonObject.has("le")) au.setLength(jsonObject.getLong("le"));
					if (jsonObject.has("ur")){
						String url =jsonObject.getString("ur");
						au.setUrl(url);
					}
					
					audios.add(au);
				}
			}
			return audios;
		}		
	}
	
	public static ArrayList<News> JSON2NewList(JSONArray jsonArray) throws JSONException, ParseException{
		
		if (jsonArray.length() == 0) {
			return null;			
		} else {
			ArrayList<News> news = new ArrayList<News>();
			for (int i=0; i< jsonArray.length(); i++){
				// JSON2New returns null only for a null element, so every parsed item is kept.
				News noticia = JSON2New(jsonArray.getJSONObject(i)); 
				if (noticia != null){
					news.add(noticia);
				}
			}
			return news;
		}		
	}
	
	public static PodCasts JSON2PodCast(JSONObject jsonObj) throws JSONException, ParseException{
		
		PodCasts podcast= null;
		if (jsonObj != null){
			
			podcast = new PodCasts();
			
			if (jsonObj.has("t")) podcast.setTitle(jsonObj.getString("t"));
			if (jsonObj.has("sut")) podcast.setSubtitle(jsonObj.getString("sut"));
			if (jsonObj.has("cod")){
				Long cod= jsonObj.getLong("cod");
				// As with news, the numeric code is stored as its decimal text.
				podcast.setcodPod(Long.toString(cod));
			}
			if (jsonObj.has("dur")) podcast.setDuration(jsonObj.getString("dur"));
			if (jsonObj.has("sum")) podcast.setResume(jsonObj.getString("sum"));
			if (jsonObj.has("aut")) podcast.setAutor(jsonObj.getString("aut"));
			
			if (jsonObj.has("f")){
				GregorianCalendar aux = new GregorianCalendar();
				aux.setTime(sdfDateTime.parse(jsonObj.getString("f")));
				podcast.setDate(aux);
			}
			if (jsonObj.has("au")){
				// Audio details sit in a nested "au" object and are copied flat onto the podcast
				// itself.
				JSONObject jsoArr = jsonObj.getJSONObject("au");
				if (jsoArr.has("le")) podcast.setLength(jsoArr.getLong("le"));
				if (jsoArr.has("ur")) podcast.setUrl(jsoArr.getString("ur"));
			}
		
		}
		
		return podcast;
	}
	
	public static ArrayList<PodCasts> JSON2PodCastList(JSONObject jsonObj) throws JSONException, ParseException{
		
		ArrayList<PodCasts> podcasts = null;
		
		if (jsonObj != null){
		
			// Podcasts come as the "pod" array inside the given object; the result is null when
			// the object is null, the key is missing or the array is empty.
			if (jsonObj.has("pod")){
				JSONArray jsoArr = jsonObj.getJSONArray("pod");
				if (jsoArr.length() == 0) {
					return null;			
				} else {
					podcasts = new ArrayList<PodCasts>();
					for (int i=0; i< jsoArr.length(); i++){
						PodCasts podcast=JSON2PodCast(jsoArr.getJSONObject(i)); 
						if (podcast != null){
							podcasts.add(podcast);
						}
					}
				}	
			}
		}
		
		return podcasts;
	}
	
}
