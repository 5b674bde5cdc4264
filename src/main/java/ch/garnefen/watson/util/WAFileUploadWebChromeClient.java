package ch.garnefen.watson.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets file inputs of web forms pick a file through the system picker. The activity must pass its
 * onActivityResult calls on to this client.
 */
public class WAFileUploadWebChromeClient extends WebChromeClient {

    private static final int FILE_CHOOSER_REQUEST_CODE = 4711;

    private final Activity _activity;
    private ValueCallback<Uri> _uploadMessage;
    private ValueCallback<Uri[]> _filePathCallback;

    public WAFileUploadWebChromeClient(Activity activity) {
        _activity = activity;
    }

    /**
     * The form's file input before Android 5.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        _uploadMessage = uploadMsg;
        startFileChooser();
    }

    /**
     * The form's file input from Android 5 on. A pick still open is answered with nothing first.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (_filePathCallback != null) {
            _filePathCallback.onReceiveValue(null);
        }
        _filePathCallback = filePathCallback;
        startFileChooser();
        return true;
    }

    /**
     * Hands the picked file, or nothing when the pick was cancelled, to the waiting form.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return;
        }
        Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        deliver(result);
    }

    private void startFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            _activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            deliver(null);
        }
    }

    private void deliver(Uri result) {
        if (_uploadMessage != null) {
            _uploadMessage.onReceiveValue(result);
            _uploadMessage = null;
        }
        if (_filePathCallback != null) {
            _filePathCallback.onReceiveValue(result != null ? new Uri[]{result} : null);
            _filePathCallback = null;
        }
    }
}
