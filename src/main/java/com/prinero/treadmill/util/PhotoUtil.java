/*
 * Manages photo files under the bleweight folder of external storage. It creates the image
 * directory and builds a picker intent that crops to a square image written into that directory.
 * It also reads a saved photo by name and saves a bitmap under a timestamped name. createImgFile
 * supplies the directory that selectPhotoAlbumIntent expects, while getPhotoBitmap and
 * savePhotoBitmap share the bleweight/photo path.
 */
package com.prinero.treadmill.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoUtil {
	private static final String TAG = "PhotoUtil";
	/**
	 * Names have one-second resolution and use the 12-hour hh field with no AM/PM marker.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMdd_hhmmss");

	/**
	 * Returns null when external storage is not mounted; selectPhotoAlbumIntent throws on null,
	 * so callers check first.
	 */
	public static File createImgFile() {
		File fImage = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			fImage = new File(Environment.getExternalStorageDirectory() + "/bleweight/myImage");

			if (!fImage.exists()) {
				fImage.mkdirs();
			}
		}
		return fImage;
	}

	public static Intent selectPhotoAlbumIntent(File fImageDir) {
		File srcImage = new File(fImageDir.getAbsolutePath() + "/"
				+ dateFormat.format(new Date()) + ".jpg");
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// These extras ask a crop-capable picker for a 1:1 crop scaled to 100×100, saved to
		// srcImage as JPEG and also returned in the result data.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("output", Uri.fromFile(srcImage));
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("return-data", true);

		return intent;
	}

	public static Bitmap getPhotoBitmap(String photoName) {

		String photoPath = Environment.getExternalStorageDirectory() + "/bleweight/photo/";
		File mFile = new File(photoPath + photoName);
		// Returns null when the file is absent; decodeFile also returns null if the file cannot be
		// decoded.
		if (mFile.exists()) {
			return BitmapFactory.decodeFile(photoPath + photoName);
		} else {
			return null;
		}

	}

	public static File savePhotoBitmap(Bitmap bm) {
		String photoName = dateFormat.format(new Date()) + ".jpg";
		String photoPath = Environment.getExternalStorageDirectory() + "/bleweight/photo/";

		File photoFile = new File(photoPath + photoName);
		LogUtil.i(TAG, "savePhotoBitmap", "f.exists()=" + photoFile.exists());
		File pathFile = new File(photoPath);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		// A file with the same timestamped name is replaced rather than added to.
		if (photoFile.exists()) {
			photoFile.delete();
		}

		try {
			photoFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream saveImgOut = null;
		try {
			saveImgOut = new FileOutputStream(photoFile);
			// Encodes as PNG; exceptions are only printed, so the File is returned whether or not
			// writing succeeded.
			bm.compress(Bitmap.CompressFormat.PNG, 90, saveImgOut);
			saveImgOut.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (saveImgOut != null) {
					saveImgOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return photoFile;

	}

}
