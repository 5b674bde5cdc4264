/*
 * Covers the reader input form in three cases against a local StandInServer. In the first, shared
 * text plus a photo picked from a gallery provider goes out as an anonymous reader report. In the
 * second, a share of two pictures whose first file does not exist still previews the readable one.
 * In the third, comment mode posts to a discussion after a login. The photo's path flows from a
 * temporary PNG through Gallery's static path and the image selector's result into the uploaded
 * file size, and what the server received is read back from AppApi.
 */
package ch.garnefen.watson.views.userInputForm;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.view.ViewGroup;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import backend.AppApi;
import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.app;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAViewControllerUserInputFormTest {

    /** The device's photo gallery: one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered, and returned by every query as the
         * DATA of its single row.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {1, path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports PNG for every uri, matching the file the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing here: insert gives null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() {
        // Runs before every test, calling newProcess and then prepareDevice.
        AppTestSupport.newProcess();
        AppTestSupport.prepareDevice();
    }

    @Test
    public void sharedTextWithPickedPhotoGoesOutAsAnonymousReaderReport() throws Exception {
        // nanoTime makes the name unique, so runs do not clash in the shared temporary directory.
        File photo = new File(System.getProperty("java.io.tmpdir"), "watson-gallery-" + System.nanoTime() + ".png");
        // Writes a 60 by 40 RGB image as PNG; its byte length is the size the report must record.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        Gallery.path = photo.getAbsolutePath();
        // Registers Gallery under MediaStore's authority, so the app's image queries reach it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Stau auf der A1 bei Bern");
        // Checks that the manifest routes a plain-text ACTION_SEND to the form.
        ResolveInfo receiver = app().getPackageManager().resolveActivity(share, 0);
        assertEquals(WAViewControllerUserInputForm.class.getName(), receiver.activityInfo.name);
        WAViewControllerUserInputForm form = Robolectric.buildActivity(WAViewControllerUserInputForm.class, share).setup().get();
        ShadowActivity formShadow = shadowOf(form);

        // add a photo: "choose photos" opens the picker the system finds for it
        formShadow.clickMenuItem(R.id.action_search);
        // The menu item opens an alert whose negative button picks photos; idling the main looper
        // then lets the form start the picker for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = formShadow.getNextStartedActivityForResult();
        // The pick intent must resolve to the app's own image selector, which is then built with a
        // copy of that intent.
        assertEquals(WAViewControllerImageSelector.class.getName(), app().getPackageManager().resolveActivity(pick.intent, 0).activityInfo.name);
        WAViewControllerImageSelector picker = Robolectric.buildActivity(WAViewControllerImageSelector.class, new Intent(pick.intent)).setup().get();
        GridView grid = picker.findViewById(R.id.userinput_imageselector_gridview);
        // Selects grid position 0, the gallery's single row, before the select button confirms.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        picker.findViewById(R.id.userinput_imageselector_select_button).performClick();
        // Hands the selector's result code and intent back to the form, under the intent the form
        // started it with.
        formShadow.receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        HorizontalScrollView previews = form.findViewById(R.id.userinput_img_previews);
        // A preview entry with two children holds the picture and its remove button, as the second
        // test's message names them.
        waitFor("the photo preview", () -> previews.getChildCount() > 0 && ((ViewGroup) previews.getChildAt(0)).getChildCount() == 2);

        // send, stay anonymous, then name and phone on the phone prompt
        form.findViewById(R.id.userinput_btn_comment).performClick();
        // The positive button keeps the report anonymous; the form then starts the phone prompt
        // for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent phoneIntent = formShadow.getNextStartedActivityForResult().intent;
        assertEquals(WAViewControllerInputPhone.class.getName(), phoneIntent.getComponent().getClassName());
        WAViewControllerInputPhone phone = Robolectric.buildActivity(WAViewControllerInputPhone.class, phoneIntent).setup().get();
        ((EditText) phone.findViewById(R.id.userinput_phone_firstname)).setText("Anna Muster");
        ((EditText) phone.findViewById(R.id.userinput_phone_phone)).setText("079 123 45 67");
        phone.findViewById(R.id.userinput_phone_btn_next).performClick();
        // Exactly one submitted form is awaited.
        waitFor("the reader report", () -> AppApi.submittedForms().size() == 1);

        JsonObject report = AppApi.submittedForms().get(0);
        JsonObject fields = report.getAsJsonObject("fields");
        // Each form field arrives as a JSON array, and its first element is read: field_5 holds
        // the shared text, field_7 "1", field_2 the name and field_3 the phone number.
        assertEquals("Stau auf der A1 bei Bern", fields.getAsJsonArray("data[FormData][field_5]").get(0).getAsString());
        assertEquals("1", fields.getAsJsonArray("data[FormData][field_7]").get(0).getAsString());
        assertEquals("Anna Muster", fields.getAsJsonArray("data[FormData][field_2]").get(0).getAsString());
        assertEquals("079 123 45 67", fields.getAsJsonArray("data[FormData][field_3]").get(0).getAsString());
        // One file must be uploaded under field_8[], and its size must equal the photo's length on
        // disk.
        assertEquals(1, report.getAsJsonArray("files").size());
        assertEquals("data[FormData][field_8][]", report.getAsJsonArray("files").get(0).getAsJsonObject().get("field").getAsString());
        assertEquals(photo.length(), report.getAsJsonArray("files").get(0).getAsJsonObject().get("size").getAsLong());
    }

    @Test
    public void sharedPicturesShowWhenTheFirstIsGone() throws Exception {
        // This file is never written, so the first shared uri points at nothing.
        File gone = new File(System.getProperty("java.io.tmpdir"), "watson-gone-" + System.nanoTime() + ".jpg");
        File photo = new File(System.getProperty("java.io.tmpdir"), "watson-shared-" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(gone), Uri.fromFile(photo))));
        WAViewControllerUserInputForm form = Robolectric.buildActivity(WAViewControllerUserInputForm.class, share).setup().get();
        HorizontalScrollView previews = form.findViewById(R.id.userinput_img_previews);
        // Only the readable picture yields a preview: a single entry with the picture and its
        // remove button.
        assertEquals("the readable picture and its remove button", 2, ((ViewGroup) previews.getChildAt(0)).getChildCount());
    }

    @Test
    public void commentModePostsTheCommentToItsDiscussion() {
        AppTestSupport.returningUser();
        // The discussion id extra puts the form into comment mode for discussion 7002.
        Intent intent = new Intent(app(), WAViewControllerUserInputForm.class).putExtra(WAViewControllerUserInputForm.DISCUSSION_ID, 7002);
        WAViewControllerUserInputForm form = Robolectric.buildActivity(WAViewControllerUserInputForm.class, intent).setup().get();
        // A one-element array lets the anonymous callback store the login result that waitFor
        // reads.
        boolean[] loggedIn = new boolean[1];
        form.getController().loginWithEmail("leserin@example.com", "geheim123", new WAControllerCompletionBlock() {
            @Override
            public void run() {
                loggedIn[0] = success;
            }
        });
        waitFor("the login", () -> loggedIn[0]);

        ((EditText) form.findViewById(R.id.userinput_input_message)).setText("Guter Artikel, danke!");
        form.findViewById(R.id.userinput_btn_comment).performClick();
        waitFor("the comment", () -> AppApi.postedComments().size() == 1);

        JsonObject comment = AppApi.postedComments().get(0);
        // The posted comment must carry the discussion id, the text, and "Leserin" as the user
        // name of the logged-in account.
        assertEquals(7002, comment.get("discussion_id").getAsInt());
        assertEquals("Guter Artikel, danke!", comment.get("comment").getAsString());
        assertEquals("Leserin", comment.get("username").getAsString());
    }
}
