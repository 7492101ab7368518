/*
 * Decodes an image file into a Bitmap, returning null when the path has no file, the file cannot
 * be decoded, or an exception is thrown.
 */
package com.weldator.game.ddz.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public final class BitmapLoader {
	
    public static Bitmap loadBitmap(String imagePath) {
        Bitmap bitmap = null;
        try {
        	if ((new File(imagePath)).exists()) {
        		bitmap = BitmapFactory.decodeFile(imagePath);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return bitmap;
    }
	
}
