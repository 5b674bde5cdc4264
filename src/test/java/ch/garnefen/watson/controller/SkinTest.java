/*
 * Checks that Skin.setSkin reads skin_android/skin.json from a chapter folder in the app's files
 * directory and exposes its entries by key: a value entry through getValue and a media entry with
 * density variants through getMedia.
 */
package ch.garnefen.watson.controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static ch.garnefen.watson.AppTestSupport.app;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SkinTest {

    @Test
    public void aSkinFileStoresItsValueAndMediaEntries() throws Exception {
        File chapter = new File(app().getFilesDir(), "chapter");
        // mkdirs creates both the chapter folder and its skin_android subfolder, which Files.write
        // needs before it can create skin.json.
        new File(chapter, "skin_android").mkdirs();
        Files.write(new File(chapter, "skin_android/skin.json").toPath(), ("[{\"modultyp_id\": 1, \"key\": \"margin\", \"value\": \"12\"},"
                + " {\"modultyp_id\": 2, \"key\": \"logo\", \"mdpi\": \"logo.png\", \"ldpi\": \"logo_l.png\", \"hdpi\": \"logo_h.png\"}]").getBytes());

        Skin.setSkin(chapter);

        // The JSON holds the value as the string "12", yet getIntValue must return the number 12.
        assertEquals(12, Skin.getValue("margin").getIntValue());
        assertEquals("logo.png", Skin.getMedia("logo").mdpi);
    }
}
