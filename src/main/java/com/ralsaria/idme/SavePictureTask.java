/*
 * Decodes camera JPEG bytes off the UI thread and shapes the image by capture step, then writes it
 * once as a JPEG file and once as Base64 text of those same JPEG bytes. Steps other than
 * "doCompassPortrait" also store the cropped, unscaled pixels and size on the shared IDme object.
 * params[0] is the screen name handed back on success, and params[1] equal to "yes" selects the
 * smaller portrait size. On the UI thread, onPostExecute either passes that name to the activity
 * or records an error state and closes it.
 */
package com.ralsaria.idme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

class SavePictureTask extends AsyncTask<String, String, String> {

	Camera1Activity camera1Activity;
	byte[] data;
	File file;
	File file64;
	String stepName;
	IDme idme;
	int originalHeight;
	boolean flash;
	final String TAG = "SavePictureTask";
	public SavePictureTask(Camera1Activity camera1Activity, byte[] data, File file, File file64, String stepName, IDme idme, boolean flash, int originalHeight) {
		this.camera1Activity = camera1Activity;
		this.data = data;
		this.file = file;
		this.file64 = file64;
		this.stepName = stepName;
		this.idme = idme;
		this.flash = flash;
		this.originalHeight = originalHeight;
	}

	@Override
	protected String doInBackground(String... params) {
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, null);
		FileOutputStream fos = null;
		FileOutputStream fos64 = null;
		if (originalHeight == -1) {
			originalHeight = b.getWidth();
		}
		Bitmap bb = b;
		// After resizing, any height above the limit is cut to a band centred on the middle row,
		// for example a height of 427 with limit 240 gives top 213 - 120 = 93.
		if (stepName.equals("doCompassPortrait")) {
			if (params.length > 1 && params[1].equals("yes")) {
				bb = ImageUtils.resizeBitmap(b, 320, 0);
				if (bb.getHeight() > 240) {
					String message = "Height is not 240, but: " + bb.getHeight() + " ; Let's crop";
					bb = ImageUtils.extractImage(bb, 0, ((int)(bb.getHeight()/(float)2)) - 120, bb.getWidth(), 240);
				}
			}
			else {
				bb = ImageUtils.resizeBitmap(b, 640, 0);
				if (bb.getHeight() > 480) {
					String message = "Height is not 480, but: " + bb.getHeight() + " ; Let's crop";
					bb = ImageUtils.extractImage(bb, 0, ((int)(bb.getHeight()/(float)2)) - 240, bb.getWidth(), 480);
				}
			}
			bb = ImageUtils.rotateImage(bb, -90);
		}
		else {
			bb = ImageUtils.rotateImage(b, 90);
			// Keep a vertically centred band whose height is two thirds of the width
			int h =(bb.getWidth() / 3) * 2;
			// For a 3000-wide, 4000-high image h is 2000 and the band starts at row 1000.
			bb = ImageUtils.extractImage(bb, 0, (bb.getHeight() - h)/2,  bb.getWidth(), h);
			// The flash flag only picks which pixel field is filled, while both share the
			// mainImageWidth and mainImageHeight fields set below.
			if (!flash) {
				idme.mainImage = ImageUtils.getPixels(bb);
			}
			else {
				idme.flashImage = ImageUtils.getPixels(bb);
			}
			idme.mainImageWidth = bb.getWidth();
			idme.mainImageHeight = bb.getHeight();

			// The pixels were taken before this scaling, so the size fields on idme describe the
			// unscaled crop.
			bb = ImageUtils.resizeBitmap(bb, 1920, 0);
			if (bb.getHeight() > 1280) {
				String message = "Height is not 1280, but: " + bb.getHeight() + " ; Let's crop";
				bb = ImageUtils.extractImage(bb, 0, ((int)(bb.getHeight()/(float)2)) - 640, bb.getWidth(), 1280);
			}
			String message = "Saving bitmap with width: " + bb.getWidth() + " height: " + bb.getHeight();
		}
		try {
			fos = new FileOutputStream(file);
			fos64 = new FileOutputStream(file64);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The image is compressed once at quality 80, so the Base64 file decodes to exactly
			// the bytes of the JPEG file.
			bb.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			outputStream.writeTo(fos);
			String base64Encoded64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos64);
			outputStreamWriter.write(base64Encoded64);
			outputStreamWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Not saved: onPostExecute ends the step instead of reporting the picture as saved.
			return null;
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				if (fos64 != null) {
					fos64.flush();
					fos64.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return params[0];
	}

	@Override
	protected void onPostExecute(String screenName) {
		// A null name comes only from the write-failure path.
		if (screenName == null) {
			idme.gotoState = "unexpectedError";
			idme.contState = idme.gotoState;
			idme.done();
			camera1Activity.finish();
		} else {
			camera1Activity.onPictureSaved(screenName);
		}
		super.onPostExecute(screenName);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
