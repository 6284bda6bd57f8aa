/*
 * Checks the editor's text and paint tools: typed text and a drawn stroke each come back from
 * their own screen as an image file that becomes one sticker on the editor's layer. typeText walks
 * the chain from editor to TextActivity to EditTextDialogActivity and back, passing each result
 * along with returnResult. placed predicts where a picture's ink should land once centred and
 * shrunk, and assertOneStickerShowing compares that with the rendered sticker within 2 pixels per
 * edge.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TextAndPaintTest extends AppTestBase {

    /**
     * Depth-first search returning the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the text screen from the editor, types the text and presses the given button. */
    private TextActivity typeText(MainActivity editor, String text, int button) {
        editor.findViewById(R.id.lay4).performClick();
        TextActivity textScreen = startNext(editor, TextActivity.class);
        // TextActivity starts the dialog screen as soon as it opens, so both starts are taken
        // straight from the queue.
        EditTextDialogActivity dialogScreen = startNext(textScreen, EditTextDialogActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        EditorInfo keyboard = new EditorInfo();
        field.onCreateInputConnection(keyboard);
        // Masking with the class bits plus the cap-sentences flag checks only those bits, so other
        // flags on the field do not matter.
        assertEquals("the keyboard gets plain text with sentences capitalised", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                keyboard.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        field.setText(text);
        // Whichever button is pressed, the dialog screen must finish, and its result, handed back,
        // must finish the text screen too.
        dialog.getButton(button).performClick();
        idle();
        assertTrue(dialogScreen.isFinishing());
        returnResult(dialogScreen, textScreen);
        assertTrue(textScreen.isFinishing());
        return textScreen;
    }

    /** Where a sticker of the given size lands on the editor's sticker layer: centred, shrunk to fit. */
    private static Rect placed(ViewGroup layer, Bitmap sticker) {
        // Scale never exceeds 1, so small pictures keep their size. Example: a 400 x 300 layer and
        // an 800 x 200 picture give min(1, 0.5, 1.5) = 0.5, a 400 x 100 image at left 0 and top
        // 100, and the ink bounds are scaled and offset from there.
        float scale = Math.min(1f, Math.min((float) layer.getWidth() / sticker.getWidth(), (float) layer.getHeight() / sticker.getHeight()));
        float left = (layer.getWidth() - sticker.getWidth() * scale) / 2, top = (layer.getHeight() - sticker.getHeight() * scale) / 2;
        Rect drawn = drawnBounds(sticker);
        return new Rect(Math.round(left + drawn.left * scale), Math.round(top + drawn.top * scale),
                Math.round(left + drawn.right * scale), Math.round(top + drawn.bottom * scale));
    }

    private static void assertClose(Rect expected, Rect actual) {
        String message = expected + " vs " + actual;
        assertEquals(message, expected.left, actual.left, 2);
        assertEquals(message, expected.top, actual.top, 2);
        assertEquals(message, expected.right, actual.right, 2);
        assertEquals(message, expected.bottom, actual.bottom, 2);
    }

    @Test
    public void typedTextComesBackAsAStickerOfItsSize() throws Exception {
        MainActivity editor = openEditor();
        TextActivity textScreen = typeText(editor, "Jenny\njiff", DialogInterface.BUTTON_POSITIVE);
        Bitmap text = BitmapFactory.decodeFile(shadowOf(textScreen).getResultIntent().getStringExtra("text_path"));
        // The J's and j's hooks reach left of their advance, the last f right of it: the picture keeps all the ink.
        Paint paint = new Paint();
        paint.setTypeface(NetworkUtils.getTypeface(textScreen));
        paint.setTextSize(TextActivity.TEXT_SIZE);
        Rect ink = new Rect(), line = new Rect();
        // Unions the ink of both lines, each measured from the same origin, so the width spans the
        // widest reach left and right.
        for (String each : new String[]{"Jenny", "jiff"}) {
            paint.getTextBounds(each, 0, each.length(), line);
            ink.union(line);
        }
        assertTrue(ink.left < 0);
        // The text picture's drawn width must match the combined ink width within 2 pixels, so no
        // overhang is clipped.
        assertEquals(ink.width(), drawnBounds(text).width(), 2);

        returnResult(textScreen, editor);
        assertOneStickerShowing(editor, text);
    }

    /** The editor holds one sticker, which shows the picture centred, shrunk to fit. */
    private static void assertOneStickerShowing(MainActivity editor, Bitmap picture) {
        ViewGroup layer = editor.findViewById(R.id.img_sticker_edit);
        assertEquals(1, layer.getChildCount());
        pass(100);
        editor.clearStickerEdit();
        assertClose(placed(layer, picture), drawnBounds(render(layer.getChildAt(0))));
    }

    @Test
    public void cancelledOrEmptyTextLeavesTheEditorAsItWas() throws Exception {
        MainActivity editor = openEditor();
        // A negative button with text, and a positive button with only spaces, must both return
        // RESULT_CANCELED with no result intent and add no sticker.
        for (Object[] attempt : new Object[][]{{"Hello", DialogInterface.BUTTON_NEGATIVE}, {"   ", DialogInterface.BUTTON_POSITIVE}}) {
            TextActivity textScreen = typeText(editor, (String) attempt[0], (Integer) attempt[1]);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(textScreen).getResultCode());
            assertNull(shadowOf(textScreen).getResultIntent());
            returnResult(textScreen, editor);
        }
        assertEquals(0, ((ViewGroup) editor.findViewById(R.id.img_sticker_edit)).getChildCount());
    }

    @Test
    public void drawnStrokeComesBackAsAStickerAndBackBringsNothing() throws Exception {
        MainActivity editor = openEditor();
        editor.findViewById(R.id.lay7).performClick();
        PaintActivity paint = startNext(editor, PaintActivity.class);
        // The stroke runs from x 50 to 250, a 200-pixel span, so the drawn bounds are at least 200
        // wide.
        drag(paint.findViewById(R.id.paint_view), 50, 60, 150, 60, 250, 120);
        paint.findViewById(R.id.paint_done).performClick();
        assertTrue(paint.isFinishing());
        Bitmap drawing = BitmapFactory.decodeFile(shadowOf(paint).getResultIntent().getStringExtra("paint_path"));
        // The drawing is saved at the paint view's full width, not cropped to the stroke.
        assertEquals(paint.findViewById(R.id.paint_view).getWidth(), drawing.getWidth());
        assertTrue(drawnBounds(drawing).width() >= 200);

        returnResult(paint, editor);
        assertOneStickerShowing(editor, drawing);

        editor.findViewById(R.id.lay7).performClick();
        PaintActivity again = startNext(editor, PaintActivity.class);
        drag(again.findViewById(R.id.paint_view), 50, 60, 150, 60);
        // Back after a stroke returns no result intent, and the editor still holds only the first
        // sticker.
        again.onBackPressed();
        assertNull(shadowOf(again).getResultIntent());
        returnResult(again, editor);
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.img_sticker_edit)).getChildCount());
        assertTrue("the editor's brush takes no strokes after painting", com.android.Brusheffect.OverlayBrushView.drawingDisabled);
    }
}
