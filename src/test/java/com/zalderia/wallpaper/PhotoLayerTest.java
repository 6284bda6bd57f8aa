/*
 * Drives the editor's photo button under Robolectric: a generated picture is handed back through
 * the pick intent, cropped in CropActivity and returned to the editor, where it is dragged,
 * pinched and removed. The pick helper checks the picker intent and answers it, so each test using
 * it begins with a click on lay6 and ends with the result already delivered. Other tests cover the
 * permission prompt, picks that fail to resolve, a cropper given a non-image or a folder, and path
 * lookup through a provider under the media store authority.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.progressview.ProgressView;
import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.utils.PathResolver;
import com.zalderia.wallpaper.utils.RequestCodes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Installs the media scanner shadow below for every test in this class, so scan callbacks fire at
 * once.
 */
@Config(shadows = PhotoLayerTest.MediaScanner.class)
public class PhotoLayerTest extends AppTestBase {

    /** The device's media scanner, which Robolectric leaves out: it hands back each file's Uri. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Calls back once per path, in the order given, before scanFile returns; mimeTypes is
            // ignored and an empty paths array gives no callback.
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }

    /** A picture made for the run: 200 x 100, left half red, right half blue. */
    private File picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled blue first, then columns 0 to 99 of all 100 rows are painted
        // red, so x below 100 is red and x from 100 to 199 is blue.
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        // A fixed name, so each call overwrites the same file in the external cache.
        File file = new File(app.getExternalCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact red and blue survive for the crop checks; the quality
            // of 100 has no effect on PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the photo button and answers the picker with the given picture. */
    private void pick(MainActivity editor, Uri picked) {
        editor.findViewById(R.id.lay6).performClick();
        // Taking the picker intent removes it from the shadow's queue, so the next start a test
        // reads is whatever the editor launches after the result.
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(292, picker.requestCode);
        // The answer goes back under the recorded request code, with RESULT_OK and the picked Uri
        // as data.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void pickedPictureIsCroppedOntoTheCanvasMovedAndRemoved() throws Exception {
        // Storage is granted up front so the click on lay6 opens the picker rather than the
        // permission request covered by a later test.
        grantStorage();
        MainActivity editor = openEditor();
        File file = picture();
        pick(editor, Uri.fromFile(file));
        CropActivity crop = startNext(editor, CropActivity.class);
        assertEquals(file.getAbsolutePath(), crop.getIntent().getStringExtra("image_uri"));
        // The latest dialog is the cropper's ProgressView, which must already be dismissed once
        // the picture has loaded.
        ProgressView progress = (ProgressView) ShadowDialog.getLatestDialog();
        assertFalse("the progress is gone once loaded", progress.isShowing());

        crop.findViewById(R.id.lycrop4).performClick();
        crop.findViewById(R.id.lycrop9).performClick();
        crop.findViewById(R.id.lycrop6).performClick();
        crop.findViewById(R.id.imgdone).performClick();
        waitFor(crop::isFinishing);
        String croppedPath = shadowOf(crop).getResultIntent().getStringExtra("cropp_path");
        Bitmap cropped = BitmapFactory.decodeFile(croppedPath);
        // 3:2 at the full 100-pixel height gives 100 * 3 / 2 = 150 wide; wherever the 150 columns
        // start within the 200, pixel 10 falls in the red half and pixel 140 in the blue half.
        assertEquals("3:2 of 200 x 100", 150, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(10, 50));
        assertEquals(Color.BLUE, cropped.getPixel(140, 50));

        returnResult(crop, editor);
        ImageView photo = editor.findViewById(R.id.frontImageview);
        // The width of 150 shows the editor loaded the cropped file, not the 200-wide original.
        waitFor(() -> shown(photo) != null);
        assertEquals(150, shown(photo).getWidth());
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(app.getString(R.string.remove_photo), ((TextView) editor.findViewById(R.id.lay6Text)).getText().toString());

        // Dragging from (100, 100) to (130, 120) moves the photo by the finger's travel: 30 across
        // and 20 down.
        drag(editor.findViewById(R.id.canvasSticker), 100, 100, 130, 120);
        assertEquals(30, photo.getTranslationX(), 0.5);
        assertEquals(20, photo.getTranslationY(), 0.5);
        // The two fingers start 40 pixels apart, at x 100 and 140, and end 80 apart, at 80 and
        // 160, so the scale doubles to 2.
        pinch(editor.findViewById(R.id.canvasSticker), 100, 100, 140, 100, 80, 100, 160, 100);
        assertEquals(2, photo.getScaleX(), 0.01);

        // With a photo showing, lay6 asks for confirmation; the negative button must close the
        // dialog and keep the photo.
        editor.findViewById(R.id.lay6).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) delete).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(delete.isShowing());
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The positive button hides the photo, clears its image and puts the label back to photo,
        // so the next click picks again.
        editor.findViewById(R.id.lay6).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, photo.getVisibility());
        assertNull(shown(photo));
        assertEquals(app.getString(R.string.photo), ((TextView) editor.findViewById(R.id.lay6Text)).getText().toString());
    }

    @Test
    public void withoutPermissionThePhotoButtonAsksFirst() throws Exception {
        MainActivity editor = openEditor();
        // Without a storage grant the first click must request permission instead of opening the
        // picker.
        editor.findViewById(R.id.lay6).performClick();
        assertNotEquals("nothing is picked yet", Intent.ACTION_PICK, shadowOf(editor).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertEquals(RequestCodes.PERMISSION_REQUEST, request.requestCode);
        grantStorage();
        // After grantStorage, replaying the request with result 0,
        // PackageManager.PERMISSION_GRANTED, must open the picker without another click.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(Intent.ACTION_PICK, shadowOf(editor).getNextStartedActivity().getAction());
    }

    @Test
    public void aPickedPathThatDoesNotExistOrCannotBeResolvedIsReported() throws Exception {
        grantStorage();
        MainActivity editor = openEditor();
        // The valid first pick starts the cropper, and reading that start here empties the queue,
        // so the null checks below prove the later picks start nothing.
        pick(editor, Uri.fromFile(picture()));
        assertEquals(CropActivity.class.getName(), shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A media-store content Uri, with no provider registered in this test, and a file Uri for
        // a file never written.
        for (Uri picked : new Uri[]{Uri.parse("content://media/external/images/media/7"), Uri.fromFile(new File(app.getExternalCacheDir(), "gone.png"))}) {
            int toasts = ShadowToast.shownToastCount();
            pick(editor, picked);
            assertNull("the picture picked before is not cropped again", shadowOf(editor).getNextStartedActivityForResult());
            // Each failing pick adds exactly one toast, counted from the total before it.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.Picture_not_exist_in_memory_card), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cropperReportsAnUnreadablePictureOrAFolderAndAsksForAccessBeforeAnyChange() throws Exception {
        // Plain text under a .png name: the file exists but cannot be decoded as a picture.
        File broken = new File(app.getExternalCacheDir(), "broken.png");
        try (OutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        CropActivity crop = start(CropActivity.class, new Intent(app, CropActivity.class).putExtra("image_uri", broken.getAbsolutePath()));
        assertEquals(app.getString(R.string.Fail_to_load_image), ShadowToast.getTextOfLatestToast());
        // After a failed load, imgdone must ask for access with ACCESS_REQUEST and leave the
        // cropper open.
        crop.findViewById(R.id.imgdone).performClick();
        assertEquals(RequestCodes.ACCESS_REQUEST, shadowOf(crop).getLastRequestedPermission().requestCode);
        assertFalse(crop.isFinishing());
        crop.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        // Counting toasts first shows that a folder path gives exactly one Fail_to_load_image
        // toast and leaves the progress dismissed.
        int toasts = ShadowToast.shownToastCount();
        start(CropActivity.class, new Intent(app, CropActivity.class).putExtra("image_uri", app.getExternalCacheDir().getAbsolutePath()));
        assertFalse("a folder leaves no progress showing", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.Fail_to_load_image), ShadowToast.getTextOfLatestToast());
    }

    /** The media store, as far as a picked picture's path goes. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Insert, delete and update change nothing: insert returns null and the others report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    @Test
    public void pickedMediaStorePictureResolvesToItsFile() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        assertEquals("/sdcard/DCIM/42.jpg", PathResolver.getPath(app, Uri.parse("content://media/external/images/media/42")));
        // A file Uri resolves to its decoded path: %20 comes back as a space.
        assertEquals("/sdcard/a b.png", PathResolver.getPath(app, Uri.parse("file:///sdcard/a%20b.png")));
    }
}
