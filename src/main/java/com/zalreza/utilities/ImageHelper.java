package com.zalreza.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zalreza.gogodroid.R;

/**
 * Picking a picture: from the camera, written to a reserved file, or from the gallery.
 */
public class ImageHelper {

	/**
	 * The picture the user picked: the gallery's Uri in the result, else the reserved camera
	 * file.
	 */
	public static Uri getImageUrl(Activity activity, Intent data, Uri fallback) {
		return GogoUtils.getImageUrl(activity, data, fallback);
	}

	public static boolean isSDPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A new file in the public pictures folder for the camera to write to.
	 */
	public static Uri reserveUriForPicture(Activity activity) {
		return GogoUtils.getOutputMediaFileUri(GogoUtils.MEDIA_TYPE_IMAGE);
	}

	/**
	 * A chooser between the gallery and the camera; the camera writes its picture to the Uri.
	 */
	public static Intent userChoosesPicture(Activity activity, Uri photoUri) {
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
		gallery.setType("image/*");
		gallery.addCategory(Intent.CATEGORY_OPENABLE);

		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		Intent chooser = Intent.createChooser(gallery, activity.getString(R.string.choose_picture));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		return chooser;
	}
}
