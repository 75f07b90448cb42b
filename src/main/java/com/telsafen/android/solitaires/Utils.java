/*
 * Static helpers for the rest of the app: alert dialogs and toasts built from string resources,
 * screen size queries, bitmap creation and decoding, the external home folder, a grayscale color
 * filter, four-stop gradient data and the about text. The display queries all fill one shared
 * DisplayMetrics, so a metrics object returned by one call changes whenever any of them runs
 * again. The bitmap helpers retry once after System.gc() when memory runs out, and return null
 * instead of throwing if the retry also fails, so callers must check for null.
 */
package com.telsafen.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.jaldalia.spidersolitaires.R;

import java.io.File;
import java.io.IOException;

public final class Utils {

	/**
	 * Name of the subfolder that getHomeFolder creates under external storage.
	 */
	public final static String HOME_FOLDER = "FavoriteSolitaires";

	/**
	 * Shared buffer reused by every display method; getDisplayMetrics returns this same instance
	 * rather than a copy.
	 */
	private static final DisplayMetrics dm = new DisplayMetrics();

	/**
	 * Rows of the color matrix produce red, green, blue and alpha. The first three rows are
	 * identical, so each color channel becomes the same weighted sum of the input red, green and
	 * blue, while alpha passes through unchanged.
	 */
	static private final float [] GRAYSCALE_MATRIX = {
		0.3f, 0.59f, 0.11f, 0, 0,
		0.3f, 0.59f, 0.11f, 0, 0,
		0.3f, 0.59f, 0.11f, 0, 0,
		0f,    0f,    0f,  1, 0};	
    
	/**
	 * A title_id of 0 or less leaves the dialog without a title; the OK button has no listener and
	 * only closes the dialog.
	 */
	static public void Message(Context context, int text_id, int title_id) {
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		if (title_id > 0) build.setTitle(title_id);
		build.setMessage(text_id);
		build.setCancelable(true);
		build.setPositiveButton(android.R.string.ok, null);
		build.show();   	
	}

	/**
	 * Same dialog, with arg formatted into the text_id string.
	 */
	static public void Message(Context context, int text_id, String arg, int title_id) {
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		if (title_id > 0) build.setTitle(title_id);
		build.setMessage(context.getString(text_id, arg));
		build.setCancelable(true);
		build.setPositiveButton(android.R.string.ok, null);
		build.show();   	
	}	

	/**
	 * Only the yes button runs yes_listener; the no button and cancelling just close the dialog.
	 */
	static public void Question(Context context, int text_id, int title_id, DialogInterface.OnClickListener yes_listener) {
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		if (title_id > 0) build.setTitle(title_id);
		build.setMessage(text_id);
		build.setCancelable(true);
		build.setPositiveButton(R.string.yes, yes_listener);
		build.setNegativeButton(R.string.no, null);
		build.show();  
	}

	static public void Question(Context context, int text_id, String arg, int title_id, DialogInterface.OnClickListener yes_listener) {
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		if (title_id > 0) build.setTitle(title_id); 	
		build.setMessage(context.getString(text_id, arg));
		build.setCancelable(true);
		build.setPositiveButton(R.string.yes, yes_listener);
		build.setNegativeButton(R.string.no, null);
		build.show();  
	}	      

	/**
	 * Shows the text_id string, formatted with arg, as a long toast.
	 */
	static public void Toast(Context context, int text_id, String arg) {
		Toast.makeText(context, context.getString(text_id, arg), Toast.LENGTH_LONG).show();		
	}

	/**
	 * Returns the manifest version name, or an empty string if the package lookup fails.
	 */
	static public String getAppVersion(Context context)	{
		PackageManager manager = context.getPackageManager();
		String version = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName; 	
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		return version;
	}

	final static public DisplayMetrics getDisplayMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Returns scaledDensity, the display density scaled by the user's font size setting.
	 */
	final static public float getScale(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.scaledDensity;
	}

	/**
	 * Returns the shorter screen side in pixels. A smaller width is returned as is; otherwise the
	 * height is the short side, and on Honeycomb and later it is raised, for the listed widths, to
	 * the smallest listed value not below it. For example, width 1280 and height 752 give 768.
	 * Unlisted widths, and heights above the last listed value, are returned unchanged.
	 */
	final static public int getMinDisplaySide(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
        
		if (dm.widthPixels < dm.heightPixels)
			return dm.widthPixels;

		int height = dm.heightPixels;        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			switch(dm.widthPixels) {
			case 320: if (height <= 240) height = 240; break;                        
			case 480: if (height <= 320) height = 320; break;
			case 960: if (height <= 540) height = 540;
				  else if (height <= 640) height = 640;
			break;
			case 1280: if (height <= 720) height = 720;
				   else if (height <= 768) height = 768;
				   else if (height <= 800) height = 800;
			break;
			case 800: 
			case 854:  if (height <= 480) height = 480; break;
			case 1024: if (height <= 480) height = 480;
				   else if (height <= 600) height = 600;
				   else if (height <= 768) height = 768;
			break;
			case 1920: if (height <= 1080) height = 1080;
				   else if (height <= 1200) height = 1200;
			break;
			case 2560: if (height <= 1600) height = 1600; break;
			}
		}  

		return height;	
	}
	
	/**
	 * Mirrors getMinDisplaySide for the longer side: a larger width is returned directly,
	 * otherwise the height is rounded up through the table, so width 480 and height 782 give 800.
	 */
	final static public int getMaxDisplaySide(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
        
		if (dm.widthPixels > dm.heightPixels)
			return dm.widthPixels;

		int height = dm.heightPixels;        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			switch(dm.widthPixels) {
			case 240: if (height <= 320) height = 320; break;
			case 320: if (height <= 480) height = 480; break;                       
			case 480: if (height <= 800) height = 800;  
	          	          else if (height <= 854) height = 854;
	          	          else if (height <= 1024) height = 1024;
	        	break;
			case 540: if (height <= 960) height = 960;break;
			case 600: if (height <= 1024) height = 1024;
				   break;
			case 720 : if (height <= 1280) height = 1280;break;  
			case 800: if (height <= 1280) height = 1280; break;
	        case 768: if (height <= 1024) height = 1024;
	        		else if (height <= 1280) height = 1280;
		    break;
	        // Width 1080 falls through to the 1200 case.
	        case 1080: 
			case 1200: if (height <= 1920) height = 1920; break;
			case 1600: if (height <= 2560) height = 2560; break;                             
			}
		}  

		return height;	
	}

	/**
	 * Makes an ARGB_8888 bitmap; on OutOfMemoryError it asks for garbage collection and tries once
	 * more, returning null if that also fails.
	 */
	final static public Bitmap createBitmap(int width, int height) {
	
		Bitmap image = null;
		try {
			image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch(OutOfMemoryError e) {
			System.gc();
			try {
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} catch(OutOfMemoryError er) {
				er.printStackTrace();
			}			
		}
		return image;
	}

	final static public Bitmap createScaledBitmap(Bitmap src_image, int width, int height) {
		Bitmap image = null;
		try {
			image = Bitmap.createScaledBitmap(src_image, width, height, true);
		} catch(OutOfMemoryError e) {
			System.gc();
			try {
				image = Bitmap.createScaledBitmap(src_image, width, height, true);
			} catch(OutOfMemoryError er) {
				er.printStackTrace();
			}			
		}						

		return image;
	}	
    
	/**
	 * Decodes a resource with the same single retry; a second failure returns null without
	 * printing anything.
	 */
	final static public Bitmap loadBitmap(Resources resources, int id) {
		Bitmap image = null;
		try {
			image = BitmapFactory.decodeResource(resources, id);
		} catch(OutOfMemoryError e) {
			System.gc();
			try {
				image = BitmapFactory.decodeResource(resources, id);
			} catch(OutOfMemoryError er) {}			
		}

		return image;
	}

	/**
	 * Reads only the image size first, then decodes with a sample size from the smaller of the two
	 * side ratios, so neither side drops below its preferred size. For example, 1600x1200 with a
	 * preference of 400x600 gives ratios 4 and 2 and picks 2. The decoder rounds the sample size
	 * down to a power of two. pref_width and pref_height must be nonzero, or the integer division
	 * throws.
	 */
	public static Bitmap loadBitmap(String filename, int pref_width, int pref_height) {    
		Bitmap image = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = Math.min(Math.max(1, options.outHeight / pref_height), Math.max(1, options.outWidth / pref_width));
		options.inJustDecodeBounds = false;
		
		try {
			image = BitmapFactory.decodeFile(filename, options);
		} catch(OutOfMemoryError e) {
			System.gc();
			try {
				image = BitmapFactory.decodeFile(filename, options);
			} catch(OutOfMemoryError er) {}				
		}
		return image;
	}	

	/**
	 * Full-size decode with one retry; both failures are printed, and null is returned if the
	 * retry fails.
	 */
	static public Bitmap loadBitmap(String filename) {    
		Bitmap image = null;
		try {
			image = BitmapFactory.decodeFile(filename);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			try {
				image = BitmapFactory.decodeFile(filename);
			} catch(OutOfMemoryError er) {
				er.printStackTrace();
			}			
		}
		return image;
	}
    
	/**
	 * Uses the external storage directory, or /emmc when that is null; it returns null only when
	 * that fallback is not a writable directory. The folder is created if absent, and the File is
	 * returned whether or not mkdir succeeded.
	 */
	static public File getHomeFolder() throws IOException	{
		File storage = Environment.getExternalStorageDirectory();
        
		if (storage == null)	{
			storage = new File("/emmc");
			if ((!storage.exists()) || (!storage.isDirectory()) || (!storage.canWrite()))
				return null;
		}		
          
		File home_folder = new File(storage, HOME_FOLDER);
		if (!home_folder.exists()) 
			home_folder.mkdir();
    
		return home_folder;
	}    
    
	/**
	 * Builds a new filter from GRAYSCALE_MATRIX on each call.
	 */
	static public ColorFilter getGrayscaleFilter() {
		return new ColorMatrixColorFilter(GRAYSCALE_MATRIX);
	}
	
    /**
     * Returns four colors for two gradient halves. The ends are the two inputs, and the inner two
     * are weighted blends with averaged alpha, the first leaning slightly toward the top color and
     * the second slightly toward the bottom. For example, a top red of 200 and a bottom red of 100
     * give inner reds of about 153 and 147, truncated by the int cast.
     */
    public final static int[] getGradientColors(int top_color, int bottom_color) {
    	int[] colors = new int[4];
    	
    	int r1 = Color.red(top_color);
    	int r2 = Color.red(bottom_color);
    	int g1 = Color.green(top_color);
    	int g2 = Color.green(bottom_color);
    	int b1 = Color.blue(top_color);
    	int b2 = Color.blue(bottom_color);
    	int a1 = Color.alpha(top_color);
    	int a2 = Color.alpha(bottom_color);
    	
    	
    	colors[0] = top_color;
		colors[1] = Color.argb((a1 + a2) / 2, 
				(int) (r1 * 0.53f + r2 * 0.47f),
				(int) (g1 * 0.53f + g2 * 0.47f),
				(int) (b1 * 0.53f + b2 * 0.47f));
		colors[2] = Color.argb((a1 + a2) / 2, 
				(int) (r1 * 0.47f + r2 * 0.53f),
				(int) (g1 * 0.47f + g2 * 0.53f),				
				(int) (b1 * 0.47f + b2 * 0.53f));
		colors[3] = bottom_color;
		
		return colors;
    }
    
    /**
     * Matches getGradientColors. The repeated 0.5 places two stops at the middle, so the color
     * jumps there from the first blend to the second. A new array is returned on each call.
     */
    public static final float[] getGradientPositions() {
    	final float [] positions = {0f, 0.5f, 0.5f, 1f};
    	
    	return positions;
    }
    
    public static final String getCopyright(Context context) {
    	return "\u00A9 2010-2013, " + context.getString(R.string.author);
    }
    
    public static final Spanned getAboutText(Context context) {
    	final StringBuilder text = new StringBuilder();

    	text.append("<h1>");
    	text.append(context.getString(R.string.app_name));
    	text.append("</h1><p>");
    	text.append(context.getString(R.string.version_text));
    	text.append(' ');
    	text.append(Utils.getAppVersion(context));
    	text.append("<br /><br /><br />\u00A9 2010-2014, ");
      	text.append(context.getString(R.string.author));
    	text.append("<br />https://apps.example/developer?id=Sample+Studio<br />contact@mail.example</p>");
    	
    	final String translators = context.getString(R.string.translators);
    	if (translators != null) {
    		String trimmed = translators.trim();
    		if (trimmed.length() > 0) {
    			text.append("<p><br /><br />");
    			text.append(context.getString(R.string.translation));
    			text.append(": ");
    			text.append(trimmed);
    			text.append("</p>");
    		}
    	}    	
    	
    	return Html.fromHtml(text.toString());	
    }

    /**
     * Opens a market details page for a fixed package through ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app handles the market scheme.
     */
    public final static void install_1_7_x(Context context) {
		final Uri uri = Uri.parse("market://details?id=com.telsafen.android.ui");

		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	  }
   
}
