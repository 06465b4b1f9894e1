package com.fenvotix.radiogranada.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.fenvotix.base.UXSException;
import com.fenvotix.radiogranada.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading helpers that down-sample images to limit memory use.
 */
public class ImgsUtils {
	
	//////////////////////////////////////////////////
	// Obtenemos las propiedades de una imagen (desde su path)
	// Devuelve las opciones de imagen de Android (BitmapFactory.Options)
    private static BitmapFactory.Options getImgProperties(String path) throws Exception {

    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// Decoding bounds only fills outWidth and outHeight without allocating pixels. If decoding
    	// fails they stay -1, which makes getScaleFactor return 1.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(path, options);
        
        return options;
    
	}
    
    //////////////////////////////////////////////////
	// Obtenemos las propiedades de un recurso
	// Devuelve las opciones de imagen de Android (BitmapFactory.Options)
    private static BitmapFactory.Options getResProperties(int resId, Resources res) throws Exception {

    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(res, resId, options);
        
        return options;
    
	}
    
    //////////////////////////////////////////////////
	// Obtenemos las propiedades de una imagen (desde una URL)
	// Devuelve las opciones de imagen de Android (BitmapFactory.Options), o null si hay error
    private static BitmapFactory.Options getImgPropertiesFromURL(String url) throws Exception	{
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	try {
        	System.gc();
        	InputStream data = ComUtils.getDataFromURL(url);
        	BitmapFactory.decodeStream(data, null, options);
        	data.close();
		} catch (Throwable e) {
			Log.e("decodingImg", "Error getting images properties.", e);
			options = null;
		}		
    	return options;
    }

    /**
     * Returns 1 when the image fits both requested sides. Otherwise only the shorter side's ratio
     * is used, rounded. For 3000x2000 against 800x600: 2000/600 = 3.33, so 3. BitmapFactory uses
     * powers of two, so 3 decodes as 2. A result of 0 (200/600 rounds to 0) is treated by the
     * decoder as 1.
     */
    private static int getScaleFactor(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int scale = 1;
        
        if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
        	int heightScale;
        	int widthScale;
        	if (width > height) {
        		heightScale = Math.round((float)height / (float)reqHeight);
        		scale = heightScale;
        	} else {
	        	widthScale = Math.round((float)width / (float)reqWidth);
	        	scale = widthScale;
        	}
        }
        return scale;
    }

	// Load an image file to a Bitmap efficiently
    public static Bitmap decodeSampledBitmapFromFile(String path) {
    	// Zero sizes mean a full-size decode with no sampling.
    	return decodeSampledBitmapFromFile(path, 0, 0);
    }
    
	// Load an image file to a Bitmap efficiently
    @SuppressLint("NewApi")
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

        Bitmap bmp = null;
    	BitmapFactory.Options options = null;
		Throwable err = null;
		
		if (reqWidth != 0 && reqHeight != 0) {
			// Only when defined correctly requested height and width
	    	try {
	        	options = new BitmapFactory.Options();
				options.inSampleSize = getScaleFactor(getImgProperties(path), reqWidth, reqHeight);
	        	options.inJustDecodeBounds = false;
			} catch (Throwable e) {
				err = e;
			}
		}
		if (err == null) {
	    	try {
	        	// Only a hint to free memory before a large allocation.
	        	System.gc();
	        	if (options != null) {
	    			bmp = BitmapFactory.decodeFile(path, options);
	        	} else {
	        		bmp = BitmapFactory.decodeFile(path);
	        	}
			} catch (Throwable e) {
				err = e;
			}
		}
		// A retry only happens when a sample size was computed. With no requested size, the error
		// is just logged and null is returned.
		if (err != null) {
			// Error getting image file
			if (options != null) {
				// Retry
				Log.e("decodingImg", "Error getting image. Retrying with factor \"" + (options.inSampleSize + 4) + "\".", err);
				// For example, 2 becomes 6, which the decoder applies as 4. Only OutOfMemoryError
				// is caught on the retry.
				options.inSampleSize += 4;
				try {
		        	System.gc();
					bmp = BitmapFactory.decodeFile(path, options);
				} catch (OutOfMemoryError e) {
					// Not possible retry
					Log.e("decodingImg", "Error getting image 2 retry.", err);
				}
			} else 
				// Not possible retry
				Log.e("decodingImg", "Error getting image.", err);
		}
    	return bmp;
    }

    
	// Load a resource to a Bitmap efficiently
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId) {
    	return decodeSampledBitmapFromResource(res, resId, 0, 0);
    }
    
	// Load a resource to a Bitmap efficiently
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

        Bitmap bmp = null;
    	BitmapFactory.Options options = null;
		Throwable err = null;
		
		if (reqWidth != 0 && reqHeight != 0) {
			// Only when defined correctly requested height and width
	    	try {
	        	options = new BitmapFactory.Options();
				options.inSampleSize = getScaleFactor(getResProperties(resId, res), reqWidth, reqHeight);
	        	options.inJustDecodeBounds = false;
			} catch (Throwable e) {
				err = e;
			}
		}
		if (err == null) {
	    	try {
	        	System.gc();
	        	if (options != null) {
	    			bmp = BitmapFactory.decodeResource(res, resId, options);
	        	} else {
	        		bmp = BitmapFactory.decodeResource(res, resId);
	        	}
			} catch (Throwable e) {
				err = e;
			}
		}
		if (err != null) {
			// Error getting resource
			if (options != null) {
				// Retry
				Log.e("ImgUtils.decodeSampledBitmapFromResource", "Error getting res. Retrying with factor \"" + (options.inSampleSize + 4) + "\".", err);
				// Same retry rule as decodeSampledBitmapFromFile: sizes must have been requested,
				// and the sample size grows by 4.
				options.inSampleSize += 4;
				try {
		        	System.gc();
					bmp = BitmapFactory.decodeResource(res, resId, options);
				} catch (OutOfMemoryError e) {
					// Not possible retry
					Log.e("ImgUtils.decodeSampledBitmapFromResource", "Error getting res 2 retry.", err);
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
					}
				}
			} else {
				// Not possible retry
				Log.e("ImgUtils.decodeSampledBitmapFromResource", "Error getting res.", err);
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
		}
    	return bmp;
    }

    
	// Load an image from URL to a Bitmap efficiently
    public static Bitmap getImgFromURL(String url, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = null;
        Bitmap bmp = null;
		Throwable err = null;
		if (reqWidth != 0 && reqHeight != 0) {
			// Only when defined correctly requested height and width
	    	try {
	        	options = new BitmapFactory.Options();
				options.inSampleSize = getScaleFactor(getImgPropertiesFromURL(url), reqWidth, reqHeight);
	        	options.inJustDecodeBounds = false;
			} catch (Throwable e) {
				err = e;
			}
		}
		if (err == null) {
	    	try {
	        	System.gc();
	        	InputStream data = ComUtils.getDataFromURL(url);
	        	if (options != null) {
	    			bmp = BitmapFactory.decodeStream(data, null, options);
	    		} else {
	        		bmp = BitmapFactory.decodeStream(data);
	    		}
	        	data.close();
			} catch (Throwable e) {
				err = e;
			}
		}
		if (err != null) {
			// Error getting image file
			if (options != null) {
				// Retry
				Log.e("decodingImg", "Error getting image. Retrying with factor \"" + (options.inSampleSize + 2) + "\".", err);
				options.inSampleSize += 2;
				try {
		        	System.gc();
					InputStream retry = ComUtils.getDataFromURL(url);
					bmp = BitmapFactory.decodeStream(retry, null, options);
					retry.close();
				} catch (OutOfMemoryError | UXSException | IOException e) {
					// Not possible retry
					Log.e("decodingImg", "Error getting image 2 retry.", err);
				}
			} else
				// Not possible retry
				Log.e("decodingImg", "Error getting image.", err);
		}
		return bmp;
    }

    // Releases drawable callbacks and listeners of a view and its children
    public static void unbindDrawables(View view) {

    	AppConfig.showMem();

		try {
	    	if (view != null) {
				if (view.getBackground() != null) {
					view.getBackground().setCallback(null);
				}
				view.setOnTouchListener(null);
				view.setOnClickListener(null);			
		        if (view instanceof ViewGroup) {
		            // Children are unbound before removeAllViews, so the loop still sees them.
		            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		                unbindDrawables(((ViewGroup) view).getChildAt(i));
		            }
		            ((ViewGroup) view).removeAllViews();
		        }
	        }
	        
	    	AppConfig.showMem();
    	} catch (Throwable e) {
    		
		}
    }
    
    
    // Se reduce el tamaño de una imagen.
    // Reduce a la mitad la anchura y la altura.
    public static Bitmap getResizedBitmap(Bitmap bm) {
       
    	Matrix matrix = new Matrix();

    	matrix.postScale(0.5f, 0.5f);
    	Bitmap resizedBitmap = Bitmap.createBitmap(
    	  bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    	
    	return resizedBitmap;
    }



}
