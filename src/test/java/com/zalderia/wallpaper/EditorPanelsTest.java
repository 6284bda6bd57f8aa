/*
 * Drives the editor's panels: background colours and pictures, the outline frame, the magic brush,
 * the rate link, the back key, the meta data fetch with its banner, and stickers picked in a
 * dialog and then handled on the canvas. Most checks read pixels, either from the back image's
 * bitmap, from a view rendered to a bitmap, or from the bounds of a rendering's non-transparent
 * pixels. The panel lists are horizontal rows whose items are tapped by index.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.Brusheffect.OverlayBrushView;
import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EditorPanelsTest extends AppTestBase {

    /**
     * Pixel (2, 2) of the back image's bitmap; openEditor has already waited for a bitmap to be
     * there.
     */
    private int backPixel(Activity editor) {
        return shown((ImageView) editor.findViewById(R.id.backImageview)).getPixel(2, 2);
    }

    /**
     * Taps a panel's button, waits until its list holds count items, then lets 200 ms more pass
     * before any item is tapped.
     */
    private void open(Activity editor, int button, int list, int count) throws Exception {
        editor.findViewById(button).performClick();
        waitFor(() -> itemCount(editor.findViewById(list)) == count);
        pass(200);
    }

    @Test
    public void startsOnPlainWhiteAndTakesAPickedColour() throws Exception {
        MainActivity editor = openEditor();
        assertEquals(Color.WHITE, backPixel(editor));

        // The colour list has one item per colorArray entry, and tapping item 2 fills the
        // background with colors[2].
        String[] colors = app.getResources().getStringArray(R.array.colorArray);
        open(editor, R.id.lay10, R.id.listbackgroud, colors.length);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.viewColorList).getVisibility());
        tapItem(editor.findViewById(R.id.listbackgroud), 2);
        waitFor(() -> backPixel(editor) == Color.parseColor(colors[2]));
    }

    @Test
    public void backgroundsListAssetsThenTheServersRange() throws Exception {
        MainActivity editor = openEditor();
        // The list is expected to hold the server's two items, so the test first waits for the
        // editor to store meta_data.
        waitFor(() -> NetworkUtils.getPreference(app, "meta_data", "").length() > 0);
        int assets = app.getAssets().list("backgroud").length;
        // border_00, the asset folder, then bg_7 and bg_8 from the server.
        open(editor, R.id.lay1, R.id.listpattern, 1 + assets + 2);
        // Index assets + 2 is the last item, bg_8. For example, with ten asset pictures the list
        // holds 13 items and index 12 is bg_8.
        tapItem(editor.findViewById(R.id.listpattern), assets + 2);
        int served = android.graphics.BitmapFactory.decodeFile("stubs/server/files/backgroud/bg_8.png").getPixel(2, 2);
        waitFor(() -> backPixel(editor) == served);
    }

    @Test
    public void outlineGoesAboveEverything() throws Exception {
        MainActivity editor = openEditor();
        waitFor(() -> NetworkUtils.getPreference(app, "meta_data", "").length() > 0);
        // Waits for all 25 outline items; before any tap the canvas has no foreground.
        open(editor, R.id.lay5, R.id.outlineGallery, 1 + 21 + 3);
        FrameLayout canvas = editor.findViewById(R.id.canvasSticker);
        assertNull(canvas.getForeground());
        // Item 3 sets border_2 from the assets as the canvas foreground. A FrameLayout draws its
        // foreground over its children, so the rendered top-left pixel is the frame's own.
        tapItem(editor.findViewById(R.id.outlineGallery), 3);
        waitFor(() -> canvas.getForeground() instanceof BitmapDrawable);
        int frame = android.graphics.BitmapFactory.decodeStream(app.getAssets().open("border/border_2.png")).getPixel(0, 0);
        assertEquals(frame, render(canvas).getPixel(0, 0));
    }

    @Test
    public void magicBrushStampsUndoesClearsAndStops() throws Exception {
        MainActivity editor = openEditor();
        open(editor, R.id.lay2, R.id.brush_effects_layout, 10);
        OverlayBrushView overlay = editor.findViewById(R.id.brushoverlay);
        // Chooses item 4 of the ten brush effects and lets 600 ms pass before the first stroke.
        tapItem(editor.findViewById(R.id.brush_effects_layout), 4);
        pass(600);
        // A stroke from x 40 to x 200 leaves marks at least 160 px wide.
        drag(overlay, 40, 40, 120, 40, 200, 60);
        assertNotNull(drawnBounds(render(overlay)));
        assertTrue(drawnBounds(render(overlay)).width() >= 160);
        // A second stroke at y 100 is undone, leaving only the first stroke, whose marks end above
        // y 90.
        drag(overlay, 40, 100, 60, 100);
        editor.findViewById(R.id.imgMagicBrushUndo).performClick();
        assertTrue(drawnBounds(render(overlay)).bottom < 90);
        // Delete wipes every stroke, and after Done a further stroke draws nothing.
        editor.findViewById(R.id.imgMagicBrushDelete).performClick();
        assertNull(drawnBounds(render(overlay)));
        editor.findViewById(R.id.imgMagicBrushDone).performClick();
        drag(overlay, 40, 40, 120, 40);
        assertNull(drawnBounds(render(overlay)));
    }

    @Test
    public void rateOpensTheStoreOnlineAndSaysOfflineThatThereIsNoConnection() throws Exception {
        MainActivity editor = openEditor();
        // Online, the store page starts for result 108; offline, nothing starts and a toast
        // reports the missing connection.
        editor.findViewById(R.id.imagerate).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult store = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("market://details?id=" + app.getPackageName(), store.intent.getDataString());
        assertEquals(108, store.requestCode);

        goOffline();
        editor.findViewById(R.id.imagerate).performClick();
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.connection_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesOnePanelAPressThenLeaves() throws Exception {
        MainActivity editor = openEditor();
        // With two panels tapped in turn, one back hides the outline panel and keeps the editor
        // open; the next back finishes it as cancelled.
        editor.findViewById(R.id.lay2).performClick();
        pass(200);
        editor.findViewById(R.id.lay5).performClick();
        pass(200);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.textOutlineLayout).getVisibility());
        editor.onBackPressed();
        pass(200);
        assertEquals(View.GONE, editor.findViewById(R.id.textOutlineLayout).getVisibility());
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void onlineItFetchesMetaDataAndLoadsTheBanner() throws Exception {
        // With meta_data emptied, the editor fetches it: the stored answer holds border_folder,
        // and a view tagged banner is added to the content.
        NetworkUtils.savePreference(app, "meta_data", "");
        MainActivity editor = openEditor();
        waitFor(() -> NetworkUtils.getPreference(app, "meta_data", "").contains("border_folder"));
        assertNotNull(editor.findViewById(android.R.id.content).findViewWithTag("banner"));
    }

    @Test
    public void stickersPickedAcrossTabsLandOnTheCanvasAndMoveScaleTurnAndDelete() throws Exception {
        // Meta data is stored first so the sticker dialog has the server's items from the start.
        storeMetaData();
        MainActivity editor = openEditor();
        editor.findViewById(R.id.lay3).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.GridView grid = (android.widget.GridView) dialog.findViewById(R.id.gvStickerlist);
        waitFor(() -> grid.getAdapter().getCount() >= 68);
        // Item 0 is picked once, item 1 twice, then item 61, the last of the second tab's 62
        // items. Done closes the dialog and two stickers land on the layer, so the second tap
        // leaves item 1 unpicked.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.ryemoj2).performClick();
        assertEquals(60 + 2, grid.getAdapter().getCount());
        grid.performItemClick(null, 61, 61);
        dialog.findViewById(R.id.rydone).performClick();
        assertFalse(dialog.isShowing());

        android.view.ViewGroup layer = (android.view.ViewGroup) editor.findViewById(R.id.img_sticker_edit);
        waitFor(() -> layer.getChildCount() == 2);
        pass(100);
        View first = layer.getChildAt(0), newest = layer.getChildAt(1);
        // Both start centred at their own 48 x 48 size; only the newest shows its handles.
        android.graphics.Rect plain = new android.graphics.Rect(0, 0, 48, 48);
        plain.offset((layer.getWidth() - 48) / 2, (layer.getHeight() - 48) / 2);
        // The first sticker draws inside its plain square, while the newest draws wider than 48 px
        // around that square, handles included.
        assertTrue(plain.contains(drawnBounds(render(first))));
        android.graphics.Rect edited = drawnBounds(render(newest));
        assertTrue("the newest shows its handles", edited.width() > 48 && edited.contains(plain));
        // Pixel (24, 40) of the served emoji_62 is looked for at the same offset in either
        // sticker.
        int served = android.graphics.BitmapFactory.decodeFile("stubs/server/files/emoji2/emoji_62.png").getPixel(24, 40);
        assertTrue("the served emoji_62 is one of them", render(first).getPixel(plain.left + 24, plain.top + 40) == served
                || render(newest).getPixel(plain.left + 24, plain.top + 40) == served);

        float cx = plain.exactCenterX(), cy = plain.exactCenterY();
        // A drag from the shared centre moves only the newest, 60 px to the right; the first stays
        // in its square.
        drag(layer, cx, cy, cx + 30, cy + 20, cx + 60, cy + 40);
        assertEquals(edited.left + 60, drawnBounds(render(newest)).left);
        assertTrue(plain.contains(drawnBounds(render(first))));

        // The newest's bottom-right corner now sits 60 px right of and 40 px below the square's
        // corner. Dragging it 24 px outward widens the sticker by more than 30 px.
        float corner = plain.right + 60;
        drag(layer, corner, plain.bottom + 40, corner + 24, plain.bottom + 64);
        android.graphics.Rect scaled = drawnBounds(render(newest));
        assertTrue(scaled.width() > edited.width() + 30);

        // The fingers start 20 px apart on one row and end 40 px across and 20 px down, about 44.7
        // px apart and turned about 26.6 degrees, so the sticker widens again.
        pinch(layer, cx + 50, cy + 40, cx + 70, cy + 40, cx + 40, cy + 30, cx + 80, cy + 50);
        assertTrue(scaled + " " + drawnBounds(render(newest)), drawnBounds(render(newest)).width() > scaled.width());

        android.graphics.Bitmap turned = render(newest);
        int deleteX = -1, deleteY = -1;
        // Scanning row by row, the first pixel in the colour D32F2F is taken as the delete handle.
        // The tap lands 3 px further in, after which only one sticker is left.
        for (int y = 0; y < turned.getHeight() && deleteX < 0; y++) {
            for (int x = 0; x < turned.getWidth() && deleteX < 0; x++) {
                if (turned.getPixel(x, y) == Color.rgb(0xD3, 0x2F, 0x2F)) {
                    deleteX = x + 3;
                    deleteY = y + 3;
                }
            }
        }
        drag(layer, deleteX, deleteY, deleteX, deleteY);
        assertEquals(1, layer.getChildCount());

        // A tap on the remaining sticker selects it, so its handles show and its drawing is wider
        // than 48 px.
        drag(layer, cx, cy, cx, cy);
        assertTrue("a tap selects it", drawnBounds(render(first)).width() > 48);
        assertEquals(1, layer.getChildCount());
    }
}
