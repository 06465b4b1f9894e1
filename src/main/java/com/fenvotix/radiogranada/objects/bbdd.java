/*
 * Keeps the app's local SQLite store of news, podcasts, images, audio and categories behind one
 * shared SQLiteOpenHelper. onCreate builds all five tables on first open; the other methods each
 * run one query or statement. Every data method takes an optional open database and a close flag:
 * a null database is replaced by getReadableDatabase(), and close=true shuts it in finally.
 * Callers can pass one handle through several calls with close=false and close only on the last.
 * Read methods return null, not an empty list, when nothing matches. Failures are logged and
 * rethrown.
 */
package com.fenvotix.radiogranada.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenvotix.radiogranada.config.IConfig;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class bbdd extends SQLiteOpenHelper {
	
	/**
	 * Database file name passed to SQLiteOpenHelper.
	 */
	private static String name = "radiogranada";
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
	 * an existing file.
	 */
	private static int version = 1;
	/**
	 * A null factory makes SQLite build its default cursors.
	 */
	private static SQLiteDatabase.CursorFactory cursorFactory = null;
	/**
	 * Shared helper created lazily by getInstance and reused for every later call.
	 */
	private static bbdd instance = null;
	
	private bbdd(Context ctx) {
		super(ctx, name, cursorFactory, version);
	}
	
	/**
	 * Only the first call creates the helper; Contexts passed later are ignored.
	 */
	public static bbdd getInstance(Context ctx) {
		// The application Context is stored instead of the caller's, so the shared helper does not
		// keep an Activity alive.
		if (instance == null)
			instance = new bbdd(ctx.getApplicationContext());
		return instance;
	}
	/**
	 * Called by the framework only when the database file does not exist yet; each create method
	 * uses IF NOT EXISTS, so running one again has no effect.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// close=false is required because the framework owns this db during creation and keeps
			// using it after onCreate returns.
			createPodCasts(db, false);
			createNews(db, false);
			createImages(db, false);
			createAudio(db, false);
			createCats(db, false);
		} catch (Throwable t) {
			// The error is logged and not rethrown, so the database still opens even if some
			// tables were not created.
			Log.e("bbdd", "Error creando base de datos", t);
		}
	}
	
	/**
	 * Empty, so a version change leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// TABLA NOTICIAS
	public void createNews(SQLiteDatabase db, boolean close) throws Exception{
		try {
			// Shared pattern: a null db is replaced by the helper's database, and the finally
			// block closes whichever handle ended up in db when close is true.
			if (db == null) db = getReadableDatabase();					
			// cod_new is the primary key, so each news code is stored in one row at most.
			db.execSQL("CREATE TABLE IF NOT EXISTS news (" +
					"cod_new VARCHAR(20), " +
					"title VARCHAR(100), " +
					"description VARCHAR(200), " +
					"content VARCHAR(2000), " +
					"date_new date_time date, " +
					"url VARCHAR(100), " +
						"PRIMARY KEY (cod_new)" +
					")");
		} catch (Exception e) {
			Log.e("bbdd.createNews", e.toString(), e);
			// Rethrown after logging so the caller decides how to recover.
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Returns every news row, ordered by the date_new text that insertNew wrote, in descending
	 * order.
	 */
	public ArrayList<News> getNews(SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		ArrayList<News> noticias = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "select cod_new, title, description, date_new, content, url FROM news ORDER BY date_new DESC";
			rs = db.rawQuery(sql, new String[]{});
			// The list is only created when rows exist, so an empty table returns null.
			if (rs.getCount() > 0 )	noticias = new ArrayList<News>();
			News noticia;
			while (rs.moveToNext()) {
				noticia = new News();
				noticia.setCodInc(rs.getString(0));
				noticia.setTitle(rs.getString(1));
				noticia.setDescription(rs.getString(2));
				String aux = rs.getString(3);
				// A NULL date_new leaves the News date unset rather than failing the parse.
				if (aux != null){
					GregorianCalendar gc = new GregorianCalendar();
					// Parses with the same IConfig.sdfDateTime formatter that insertNew used to
					// write the text.
					gc.setTime(IConfig.sdfDateTime.parse(aux));
					noticia.setDate(gc);
				}
				noticia.setContent(rs.getString(4));
				noticia.setUrl(rs.getString(5));
				noticias.add(noticia);
			}
		} catch(Exception e) {
			Log.e("bbdd.getNews", e.toString(), e);
			throw e;
		} finally { 
			// The cursor is closed before the database so it is not left open on a closed handle.
			if (rs != null) rs.close();
			if (close) db.close();
		}		
		return noticias;
	}

	/**
	 * Looks up one news item by code; because cod_new is the key, the loop runs once at most, and
	 * an unknown code returns null.
	 */
	public News getNews(String cod_new, SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		News noticia = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "select cod_new, title, description, date_new, content, url FROM news WHERE cod_new=?";
			rs = db.rawQuery(sql, new String[]{cod_new});
			if (rs.getCount() > 0 )	noticia = new News();
			while (rs.moveToNext()) {
				noticia.setCodInc(rs.getString(0));
				noticia.setTitle(rs.getString(1));
				noticia.setDescription(rs.getString(2));
				String aux = rs.getString(3);
				if (aux != null){
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(IConfig.sdfDateTime.parse(aux));
					noticia.setDate(gc);
				}
				noticia.setContent(rs.getString(4));
				noticia.setUrl(rs.getString(5));
			}
		} catch(Exception e) {
			Log.e("bbdd.getNews", e.toString(), e);
			throw e;
		} finally { 
			if (rs != null) rs.close();
			if (close) db.close();
		}
		return noticia;
	}
	
	public void insertNew(News noticia, SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			String aux = null;
			// A news item with no date is stored with date_new as NULL.
			if (noticia.getDate()!= null)
				aux = IConfig.sdfDateTime.format(noticia.getDate().getTime());
			// INSERT OR REPLACE on the cod_new key: inserting code "A" twice leaves one row
			// holding the second call's values.
			db.execSQL("INSERT OR REPLACE INTO news (cod_new, title, description, date_new, content, url) " +
					"VALUES(?,?,?,?,?,?)", 
					new Object[]{noticia.getCodNew(),
								noticia.getTitle(),
								noticia.getDescription(),
								aux,
								noticia.getContent(),
								noticia.getUrl()});
		} catch (Exception e) {
			Log.e("bbdd.insertNew", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Deletes all news rows; the images, audio and cats tables are not touched.
	 */
	public void delNews(SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("DELETE FROM news", new Object[]{});
		} catch (Exception e) {
			Log.e("bbdd.delNews", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}

	// TABLA PODCASTS
	
	public void createPodCasts(SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();					
			// cod_pod is the key; length and dates are stored as text.
			db.execSQL("CREATE TABLE IF NOT EXISTS podcasts (" +
					"cod_pod VARCHAR(20), " +
					"title VARCHAR(100), " +
					"subtitle VARCHAR(200), " +
					"duration VARCHAR(20), " +
					"resume VARCHAR(500), " +
					"autor VARCHAR(50), " +
					"url VARCHAR(200), " +
					"length VARCHAR(20), " +
					"date_pod date, " +
						"PRIMARY KEY (cod_pod)" +
					")");
		} catch (Exception e) {
			Log.e("bbdd.createPodCasts", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Returns every podcast, newest date_pod text first, or null when the table is empty.
	 */
	public ArrayList<PodCasts> getPodCasts(SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		ArrayList<PodCasts> podcasts = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "select cod_pod, title, subtitle, duration, resume, autor, url, length, date_pod FROM podcasts ORDER BY date_pod DESC";
			rs = db.rawQuery(sql, new String[]{});
			if (rs.getCount() > 0 )	podcasts = new ArrayList<PodCasts>();
			PodCasts pod;
			while (rs.moveToNext()) {
				pod = new PodCasts();
				pod.setcodPod(rs.getString(0));
				pod.setTitle(rs.getString(1));
				pod.setSubtitle(rs.getString(2));
				pod.setDuration(rs.getString(3));
				pod.setResume(rs.getString(4));
				pod.setAutor(rs.getString(5));
				pod.setUrl(rs.getString(6));
				// length is read back as text and parsed, so a stored "12345" becomes 12345L; a
				// NULL or non-numeric value throws and aborts the whole read.
				pod.setLength(Long.parseLong(rs.getString(7)));
				String aux = rs.getString(8);
				if (aux != null){
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(IConfig.sdfDateTime.parse(aux));
					pod.setDate(gc);
				}
				podcasts.add(pod);
			}
		} catch(Exception e) {
			Log.e("bbdd.getPodCasts", e.toString(), e);
			throw e;
		} finally { 
			if (rs != null) rs.close();
			if (close) db.close();
		}		
		return podcasts;
	}

	/**
	 * Fetches one podcast by code into a News object with only code, title, subtitle and date
	 * filled in.
	 */
	public News getPodCast(String cod_pod, SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		News noticia = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "select cod_pod, title, subtitle, duration, resume, autor, url, length, date_pod FROM podcasts WHERE cod_pod=?";
			rs = db.rawQuery(sql, new String[]{cod_pod});
			if (rs.getCount() > 0 )	noticia = new News();
			while (rs.moveToNext()) {
				noticia.setCodInc(rs.getString(0));
				noticia.setTitle(rs.getString(1));
				// The podcast subtitle goes into the News description field.
				noticia.setDescription(rs.getString(2));
				// Column 8 is date_pod in this select list.
				String aux = rs.getString(8);
				if (aux != null){
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(IConfig.sdfDateTime.parse(aux));
					noticia.setDate(gc);
				}
			}
		} catch(Exception e) {
			Log.e("bbdd.getNews", e.toString(), e);
			throw e;
		} finally { 
			if (rs != null) rs.close();
			if (close) db.close();
		}
		return noticia;
	}
	
	
	/**
	 * Adds or replaces one podcast by cod_pod; a null date is stored as NULL.
	 */
	public void insertPodCasts(PodCasts pod, SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			String aux = null;
			if (pod.getDate()!= null)
				aux = IConfig.sdfDateTime.format(pod.getDate().getTime());
			// The long from getLength is bound into the VARCHAR length column, and getPodCasts
			// parses it back.
			db.execSQL("INSERT OR REPLACE INTO podcasts (cod_pod, title, subtitle, duration, resume, autor, url, length, date_pod) " +
					"VALUES(?,?,?,?,?,?,?,?,?)", 
					new Object[]{pod.getCodPod(),
								pod.getTitle(),
								pod.getSubtitle(),
								pod.getDuration(),
								pod.getResume(),
								pod.getAutor(),
								pod.getUrl(),
								pod.getLength(),
								aux});
		} catch (Exception e) {
			Log.e("bbdd.insertPodCast", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Deletes all podcasts.
	 */
	public void delPodCasts(SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("DELETE FROM podcasts", new Object[]{});
		} catch (Exception e) {
			Log.e("bbdd.delPodCasts", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	// TABLA IMAGENES
	
	public void createImages(SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();					
			// The key is (cod_new, url), so a news item can hold several images, but the same url
			// is stored only once per item.
			db.execSQL("CREATE TABLE IF NOT EXISTS images (" +
					"cod_new VARCHAR(20), " +
					"description VARCHAR(200), " +
					"url VARCHAR(200), " +
					"path VARCHAR(20), " +
						"PRIMARY KEY (cod_new, url)" +
					")");
		} catch (Exception e) {
			Log.e("bbdd.createImages", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Returns the images of one news code, or null when it has none; path is not selected.
	 */
	public ArrayList<Images> getImages(String cod_new, SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		ArrayList<Images> images = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "SELECT cod_new, description, url from images WHERE cod_new=?";
			rs = db.rawQuery(sql, new String[]{cod_new});
			if (rs.getCount() > 0) images = new ArrayList<Images>();
			Images image;
			while (rs.moveToNext()) {
				// Each row is built inside its own try, so a failure is handled here rather than
				// by the outer catch.
				try{
					image = new Images();
					image.setCodNew(rs.getString(0));
					image.setDescription(rs.getString(1));
					image.setUrl(rs.getString(2));
					images.add(image);
				}catch(Exception e){
					Log.e("bbdd.getPushsPlace", "No se ha podido cargar image +\"" + rs.getString(3) + "\"", e);
				}
			}
		} catch(Exception e) {
			Log.e("bbdd.getImages", e.toString(), e);
			throw e;
		} finally{
			if (rs != null) rs.close();
			if (close) db.close();
		}
		return images;
	}
	
	/**
	 * Fills only cod_new, description and url; path is not written by this insert.
	 */
	public void insertImages(Images image, SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("INSERT OR REPLACE INTO images (cod_new, description, url) " +
					"VALUES(?,?,?)", 
					new Object[]{image.getCodNew(),
								image.getDescription(),
								image.getUrl()});
		} catch (Exception e) {
			Log.e("bbdd.insertPush", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Deletes only the images of one news code.
	 */
	public void delImages(String cod_new, SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("DELETE FROM images WHERE cod_new=?", new String[]{cod_new});
		} catch (Exception e) {
			Log.e("bbdd.delImages", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}

	// TABLA AUDIO
	
	public void createAudio(SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();					
			// The key is (cod_new, url), so one news item can hold several audio urls.
			db.execSQL("CREATE TABLE IF NOT EXISTS audio (" +
					"cod_new VARCHAR(20), " +
					"url VARCHAR(200), " +
					"length VARCHAR(20), " +
						"PRIMARY KEY (cod_new, url)" +
					")");
		} catch (Exception e) {
			Log.e("bbdd.createAudio", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Returns the audio entries of one news code, or null when it has none.
	 */
	public ArrayList<Audio> getAudio(String cod_new, SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		ArrayList<Audio> audios = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "SELECT cod_new, url, length from audio WHERE cod_new=?";
			rs = db.rawQuery(sql, new String[]{cod_new});
			if (rs.getCount() > 0) audios = new ArrayList<Audio>();
			Audio au;
			while (rs.moveToNext()) {
				try{
					au = new Audio();
					au.setCodNew(rs.getString(0));
					au.setUrl(rs.getString(1));
					// The length text is parsed as a long, so "500" becomes 500L.
					au.setLength(Long.parseLong(rs.getString(2)));
					audios.add(au);
				}catch(Exception e){
					Log.e("bbdd.getAudio", "No se ha podido cargar image +\"" + rs.getString(3) + "\"", e);
				}
			}
		} catch(Exception e) {
			Log.e("bbdd.getAudio", e.toString(), e);
			throw e;
		} finally{
			if (rs != null) rs.close();
			if (close) db.close();
		}
		return audios;
	}
	
	/**
	 * Replaces any row that has the same (cod_new, url) pair.
	 */
	public void insertAudio(Audio audio, SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("INSERT OR REPLACE INTO audio (cod_new, url, length) " +
					"VALUES(?,?,?)", 
					new Object[]{audio.getCodNew(),
								audio.getUrl(),
								audio.getLength()});
		} catch (Exception e) {
			Log.e("bbdd.insertAudio", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Deletes audio for every news item, unlike delImages, which deletes only one code.
	 */
	public void delAudio(SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("DELETE FROM audio", new String[]{});
		} catch (Exception e) {
			Log.e("bbdd.delAudio", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	// TABLA CATS
	
	public void createCats(SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			// Many-to-many link between news codes and category names, with one row per pair.
			db.execSQL("CREATE TABLE IF NOT EXISTS cats (" +
					"cod_new VARCHAR(20), " +
					"cat VARCHAR(20), " +
						"PRIMARY KEY (cod_new, cat)" +
					")");
		} catch (Exception e) {
			Log.e("bbdd.createCats", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Returns the category names of one news code, or null when it has none.
	 */
	public ArrayList<String> getCats(String cod_new, SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		ArrayList<String> cats = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "SELECT cat from cats WHERE cod_new=?";
			rs = db.rawQuery(sql, new String[]{cod_new});
			if (rs.getCount() > 0) cats = new ArrayList<String>();
			while (rs.moveToNext()) {
				try{
					cats.add(rs.getString(0));
				}catch(Exception e){
					Log.e("bbdd.getCats", "No se ha podido cargar image +\"" + rs.getString(3) + "\"", e);
				}
			}
		} catch(Exception e) {
			Log.e("bbdd.getAudio", e.toString(), e);
			throw e;
		} finally{
			if (rs != null) rs.close();
			if (close) db.close();
		}
		return cats;
	}
	
	/**
	 * Reverse lookup that returns the news codes tagged with one category, or null when none are
	 * tagged.
	 */
	public ArrayList<String> getNews_Cat(String cat, SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		ArrayList<String> cods = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "SELECT cod_new from cats WHERE cat=?";
			rs = db.rawQuery(sql, new String[]{cat});
			if (rs.getCount() > 0) cods = new ArrayList<String>();
			while (rs.moveToNext()) {
				try{
					cods.add(rs.getString(0));
				}catch(Exception e){
					Log.e("bbdd.getAudio", "No se ha podido cargar image +\"" + rs.getString(3) + "\"", e);
				}
			}
		} catch(Exception e) {
			Log.e("bbdd.getAudio", e.toString(), e);
			throw e;
		} finally{
			if (rs != null) rs.close();
			if (close) db.close();
		}
		return cods;
	}
	
	/**
	 * Returns cod_new from every row, so a code appears once for each of its categories: news "A"
	 * in "x" and "y" yields "A" twice.
	 */
	public ArrayList<String> getAll_News_Cats(SQLiteDatabase db, boolean close) throws Exception{
		Cursor rs = null;
		ArrayList<String> cods = null;
		try {
			String sql;
			if (db == null) db = getReadableDatabase();
			sql = "SELECT cod_new from cats";
			rs = db.rawQuery(sql, new String[]{});
			if (rs.getCount() > 0) cods = new ArrayList<String>();
			while (rs.moveToNext()) {
				try{
					cods.add(rs.getString(0));
				}catch(Exception e){
					Log.e("bbdd.getAll_News_Cats", "No se ha podido cargar image +\"" + rs.getString(3) + "\"", e);
				}
			}
		} catch(Exception e) {
			Log.e("bbdd.getAudio", e.toString(), e);
			throw e;
		} finally{
			if (rs != null) rs.close();
			if (close) db.close();
		}
		return cods;
	}
	
	/**
	 * Inserting an existing (cod, cat) pair replaces that row, so no duplicate is added.
	 */
	public void insertCats(String cod, String cat, SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("INSERT OR REPLACE INTO cats (cod_new, cat) VALUES(?,?)", 
					new Object[]{cod, cat});
		} catch (Exception e) {
			Log.e("bbdd.insertCat", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Deletes all category links.
	 */
	public void delCats(SQLiteDatabase db, boolean close) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("DELETE FROM cats", new String[]{});
		} catch (Exception e) {
			Log.e("bbdd.delCats", e.toString(), e);
			throw e;
		} finally {
			if (close) db.close();
		}
	}
	
	/**
	 * Unlike the other methods, this one always closes db in finally, including a handle passed in
	 * by the caller.
	 */
	public void updateDDBB(SQLiteDatabase db) throws Exception{
		try {
			if (db == null) db = getReadableDatabase();
			db.execSQL("ALTER TABLE pushs ADD timestamp VARCHAR(20);");
		} catch (Exception e) {
			Log.e("bbdd.update", e.toString(), e);
			throw e;
		} finally {
			db.close();
		}
	}
}
