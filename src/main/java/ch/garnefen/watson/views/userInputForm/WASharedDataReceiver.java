package ch.garnefen.watson.views.userInputForm;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Reads what another app shared with the reader report form: the text of a SEND and the images
 * of a SEND (one) or SEND_MULTIPLE (several). Any other intent shares nothing.
 */
public class WASharedDataReceiver {

	private String _sharedText;
	private ArrayList<Uri> _sharedImagePaths = new ArrayList<Uri>();

	public static boolean isOpenedFromOtherApp(Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
	}

	public WASharedDataReceiver(Intent intent) {
		if (!isOpenedFromOtherApp(intent)) {
			return;
		}
		_sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (imageUri != null) {
				_sharedImagePaths.add(imageUri);
			}
		} else {
			ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (imageUris != null) {
				_sharedImagePaths.addAll(imageUris);
			}
		}
	}

	/**
	 * Null when nothing was shared as text.
	 */
	public String getSharedText() {
		return _sharedText;
	}

	/**
	 * Never null; empty when no image was shared.
	 */
	public Iterable<Uri> getSharedImagePaths() {
		return _sharedImagePaths;
	}
}
