/*
 * Bitmap utilities for rounding corners and for decoding an image file to a fixed size. decodeFile
 * reads the EXIF orientation and subsamples the file by a power of two that keeps it at least the
 * target size. It then hands the result to scaleAndCropBitmap, which fills the target exactly by
 * scaling to cover, centre-cropping and rotating. The methods return null when input is null or
 * recycled or when memory runs out.
 */
package ch.garnefen.watson.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import ch.garnefen.watson.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageHelper {

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = null;
		// Returns null for a null or recycled bitmap and when the output cannot be allocated.
		if(bitmap != null && bitmap.isRecycled() == false) {
			try {
				output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
				return output;
			} catch(Exception e) {
				L.v(e.toString());
				return output;
			}
			
		    Canvas canvas = new Canvas(output);

		    final int color = 0xff424242;
		    final Paint paint = new Paint();
		    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		    final RectF rectF = new RectF(rect);

		    paint.setAntiAlias(true);
		    canvas.drawARGB(0, 0, 0, 0);
		    paint.setColor(color);
		    // The opaque rounded rectangle acts as a mask: with SRC_IN the source is drawn only
		    // where that shape has alpha, so the corners outside the radius stay transparent.
		    canvas.drawRoundRect(rectF, pixels, pixels, paint);

		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		    canvas.drawBitmap(bitmap, rect, rect, paint);
		}
	    return output;
	}
	
	
	/**
	 * Decodes a file, scales and crops it to the given size and applies its EXIF rotation.
	 * @param f the image file
	 * @return the decoded bitmap, or null if it could not be decoded
	 */
	public static Bitmap decodeFile(File f, int width, int height) {
		if(f != null && f.isFile()) {
			int rotation = 0;
	        ExifInterface exif = null;
			try {
				exif = new ExifInterface(f.getAbsolutePath());
			} catch(IOException e) {
				e.printStackTrace();
			}
			int orientation = -1;
			if(exif != null) {
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}
			// Flipped or transposed orientations and a failed EXIF read (orientation -1) fall
			// through and leave rotation at 0.
			switch(orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					rotation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
			
	        Bitmap bitmap = null;
	        
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass reads only the dimensions into outWidth and outHeight, without
	        // allocating pixels.
	        o.inJustDecodeBounds = true;
	        FileInputStream stream1 = null;
	        try {
		        try {
		        		stream1 = new FileInputStream(f);
		        		BitmapFactory.decodeStream(stream1, null, o);
					} catch(OutOfMemoryError e) {
						L.v(e.toString());
						return null;
					} catch(FileNotFoundException e) {
						L.v(e.toString());
						return null;
					}
		        } finally {
	        			if(stream1 != null) {
	        				try {
							stream1.close();
						} catch(IOException e) {
							e.printStackTrace();
						}
	        			}
	        }
			 
	        //Find the correct scale value. It should be the power of 2.
	        final int REQUIRED_WIDTH = width;
	        final int REQUIRED_HEIGHT = height;
	        int width_tmp = o.outWidth, height_tmp = o.outHeight;
	        int scale = 1;
	        // Halves while the halved size still meets both targets. For example, 4000x3000 to
	        // 800x600 gives 2000x1500 (scale 2), then 1000x750 (scale 4), then 500 < 800 stops, so
	        // scale is 4 and the decoded image stays at least as large as the target.
	        while(true){
	            if(width_tmp/2 < REQUIRED_WIDTH || height_tmp/2 < REQUIRED_HEIGHT)
	                break;
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }
			 
	        //decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = scale;
			FileInputStream stream2 = null;
			Bitmap bmp;
		    try {
		        try {
		        		stream2 = new FileInputStream(f);
		        		bmp = BitmapFactory.decodeStream(stream2, null, o);
		    	} catch(OutOfMemoryError e) {
		    		L.v(e.toString());
		    		return null;
			} catch(FileNotFoundException e) {
		        L.v(e.toString());
	        		return null;
		    }
		    } finally {
	    			if(stream2 != null) {
	    				try {
						stream2.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
	    			}
		    }
		    
	    		// rotate and crop image
	        bitmap = scaleAndCropBitmap(bmp, REQUIRED_WIDTH, REQUIRED_HEIGHT, rotation);
	        // bmp is recycled only after a result exists; if decoding returned null,
	        // scaleAndCropBitmap returns null and nothing is recycled.
	        if(bitmap != null) {
	        		bmp.recycle();
	        }
	        return bitmap;
		}
		return null;
	}
	
	public static Bitmap scaleAndCropBitmap(Bitmap src, int dstWidth, int dstHeight) {
		return ImageHelper.scaleAndCropBitmap(src, dstWidth, dstHeight, 0);
	}
	
	public static Bitmap scaleAndCropBitmap(Bitmap src, int dstWidth, int dstHeight, int rotation) {
		if(src != null && src.isRecycled() == false) {
			// For quarter turns the canvas is allocated with swapped sides, so the returned bitmap
			// is dstHeight by dstWidth.
			if(rotation == 90 || rotation == 270) {
				int dstWidthTmp = dstWidth;
				int dstHeightTmp = dstHeight;
				dstWidth = dstHeightTmp;
				dstHeight = dstWidthTmp;
			}
			Bitmap bitmap;
			try {
				bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			} catch(Exception e) {
				L.v(e.toString());
				return null;
			}
		    
		    Canvas canvas = new Canvas(bitmap);
			
			float scaleWidth = ((float) dstWidth) / (float) src.getWidth();
			float scaleHeight = ((float) dstHeight) / (float) src.getHeight();
	
			// Taking the larger factor makes the scaled source cover the whole target, and the
			// crop offsets centre the overflow: a 1000x500 source into 400x400 gives scale 0.8, an
			// 800x400 image, cropX 200 and cropY 0.
			float scale = Math.max(scaleWidth, scaleHeight);
		    
	        int cropX = (int)(((src.getWidth() * scale) - dstWidth) * 0.5);
	        int cropY = (int)(((src.getHeight() * scale) - dstHeight) * 0.5);
	        
	        Matrix m = new Matrix();
	        m.setScale(scale, scale);
	        m.postTranslate(-cropX, -cropY);
	        // Order matters: scale, then shift by the crop, then rotate about the canvas centre.
	        m.postRotate(rotation, dstWidth / 2, dstHeight / 2);
	        canvas.drawBitmap(src, m, null);  
	        return bitmap;
		}
		else {
			return null;
		}
	}
}
