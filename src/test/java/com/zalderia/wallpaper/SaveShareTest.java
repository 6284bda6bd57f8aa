/*
 * Builds a picture in the editor from a background colour, a sticker and an outline, saves it, and
 * checks the saved file pixel by pixel before following it into the share screen and the downloads
 * list. composeAndSave leaves the ShareActivity start queued, so each test can still open that
 * screen with startNext. Saved colours are compared with a per-channel tolerance, not exactly.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

public class SaveShareTest extends AppTestBase {

    /**
     * Compares red, green and blue within 12 levels each and ignores alpha, since the saved
     * picture is a lossy .jpg; the hex message shows both colours on failure.
     */
    private static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertEquals(message, Color.red(expected), Color.red(actual), 12);
        assertEquals(message, Color.green(expected), Color.green(actual), 12);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 12);
    }

    /** Composes a picture in the editor (a colour, a sticker, an outline) and saves it. */
    private String composeAndSave(MainActivity editor) throws Exception {
        String[] colors = app.getResources().getStringArray(R.array.colorArray);
        editor.findViewById(R.id.lay10).performClick();
        waitFor(() -> itemCount(editor.findViewById(R.id.listbackgroud)) == colors.length);
        // Picks entry 6 of colorArray and waits until backImageview's top-left pixel has that
        // colour.
        tapItem(editor.findViewById(R.id.listbackgroud), 6);
        waitFor(() -> shown((ImageView) editor.findViewById(R.id.backImageview)).getPixel(0, 0) == Color.parseColor(colors[6]));

        editor.findViewById(R.id.lay3).performClick();
        Dialog stickers = ShadowDialog.getLatestDialog();
        GridView grid = stickers.findViewById(R.id.gvStickerlist);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // Takes the first sticker in the dialog's grid and confirms with rydone; the sticker layer
        // must then hold exactly one child.
        grid.performItemClick(null, 0, 0);
        stickers.findViewById(R.id.rydone).performClick();
        ViewGroup layer = editor.findViewById(R.id.img_sticker_edit);
        waitFor(() -> layer.getChildCount() == 1);

        editor.findViewById(R.id.lay5).performClick();
        waitFor(() -> itemCount(editor.findViewById(R.id.outlineGallery)) >= 22);
        // Outline item 1 is tapped once the gallery holds at least 22 items, and the wait ends
        // when canvasSticker gets a foreground.
        tapItem(editor.findViewById(R.id.outlineGallery), 1);
        waitFor(() -> ((android.widget.FrameLayout) editor.findViewById(R.id.canvasSticker)).getForeground() != null);
        pass(200);

        editor.findViewById(R.id.imagesave).performClick();
        // peek leaves the share start queued for the calling test; request code 666 and from_main
        // true must both be set.
        waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent share = shadowOf(editor).peekNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(666, shadowOf(editor).peekNextStartedActivityForResult().requestCode);
        assertTrue(share.getBooleanExtra("from_main", false));
        return share.getStringExtra("image_uri");
    }

    @Test
    public void composedPictureIsSavedWithItsPixelsSharedAndClosesTheEditor() throws Exception {
        MainActivity editor = openEditor();
        String path = composeAndSave(editor);
        File saved = new File(path);
        // The file sits directly in the save folder, named Name Art_ plus digits and .jpg, and its
        // path is passed to the media scanner.
        assertEquals(NetworkUtils.getSaveFolder(app), saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().matches("Name Art_\\d+\\.jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));

        View canvas = editor.findViewById(R.id.canvasSticker);
        Bitmap picture = BitmapFactory.decodeFile(path);
        // The saved picture has the canvas's exact size, so pixel positions map one to one.
        assertEquals(canvas.getWidth(), picture.getWidth());
        assertEquals(canvas.getHeight(), picture.getHeight());
        // The edge pixel must match the outline asset, the quarter point the chosen background,
        // and the centre the sticker asset's pixel (24, 24).
        int outline = BitmapFactory.decodeStream(app.getAssets().open("border/border_0.png")).getPixel(1, 1);
        assertColor(outline, picture.getPixel(1, 1));
        assertColor(Color.parseColor(app.getResources().getStringArray(R.array.colorArray)[6]), picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 4));
        int sticker = BitmapFactory.decodeStream(app.getAssets().open("emoji1/1.png")).getPixel(24, 24);
        assertColor(sticker, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        ShareActivity share = startNext(editor, ShareActivity.class);
        assertEquals(picture.getWidth(), shown((ImageView) share.findViewById(R.id.share_image)).getWidth());
        share.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Equal byte counts mean the shared stream decodes to the same pixel count and format as
        // the saved picture.
        assertEquals(picture.getByteCount(), BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)).getByteCount());

        // Done ends the share screen with RESULT_OK, and once that result reaches the editor it
        // finishes.
        share.findViewById(R.id.share_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        returnResult(share, editor);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void myDownloadsListsSavedPicturesAndOpensOne() throws Exception {
        MainActivity editor = openEditor();
        String path = composeAndSave(editor);

        MyGallaryActivity downloads = start(MyGallaryActivity.class, new Intent(app, MyGallaryActivity.class));
        GridView grid = downloads.findViewById(R.id.gallery_grid);
        // Exactly one item is expected, the picture just saved, and with it the empty-state view
        // is hidden.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, downloads.findViewById(R.id.gallery_empty).getVisibility());
        grid.performItemClick(null, 0, 0);
        ShareActivity share = startNext(downloads, ShareActivity.class);
        // Opening the item passes its saved path to ShareActivity; back then returns
        // RESULT_CANCELED.
        assertEquals(path, share.getIntent().getStringExtra("image_uri"));
        share.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
    }
}
