/*
 * Exercises the album list screen against the stub server. The tests cover pages that load as the
 * list is scrolled to its end, a search box that reloads from the first page, a tapped picture
 * opening in the editor, and a failed page being asked for again. open() first waits for at least
 * four items.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.fashion.nameonpics.nameart.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

public class AlbumsTest extends AppTestBase {

    private FnFActivity albums;
    private RecyclerView list;

    private void open() throws Exception {
        albums = start(FnFActivity.class, new Intent(app, FnFActivity.class));
        list = albums.findViewById(R.id.lstlist);
        waitFor(() -> count() >= 4);
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    /** Scrolls to the end of the list, as a finger would, and lets the answer come in. */
    private void scrollToEnd() throws Exception {
        // A large scroll reaches the last item, and the real sleep between two looper passes gives
        // the request running off the main thread time to answer.
        list.scrollBy(0, 100000);
        pass(100);
        Thread.sleep(300);
        pass(100);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count(); i++) {
            list.scrollToPosition(i);
            pass(20);
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.quote_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void pagesLoadOnScrollUntilAShortPage() throws Exception {
        open();
        assertEquals("birthday,party", titles().get(2));
        // Pages come four at a time from the stub data, so the count goes 4, 8, then 10. The short
        // last page of two ends paging, and two further scrolls leave it at 10.
        while (count() < 10) {
            int before = count();
            scrollToEnd();
            waitFor(() -> count() > before);
        }
        scrollToEnd();
        scrollToEnd();
        assertEquals(10, count());
        assertEquals("night", titles().get(9));
    }

    @Test
    public void searchReloadsFromPageOneAfterTypingAndAtOnceOnDone() throws Exception {
        open();
        EditText search = albums.findViewById(R.id.edtlist);
        int before = count();
        search.setText(" LOVE ");
        // Spaces and capitals around the query still match three titles. After 900 ms of looper
        // time the list is unchanged, and 200 ms more, past the one-second mark, brings the
        // filtered reload.
        pass(900);
        Thread.sleep(300);
        pass(50);
        assertEquals("nothing yet within the second", before, count());
        pass(200);
        waitFor(() -> count() == 3);
        assertEquals("Love,heart", titles().get(0));
        assertEquals("lovely,sky", titles().get(2));

        search.setText("friends");
        // Done reloads at once, without the delay, and clearing the text brings the full list back
        // after it.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> count() == 2);
        search.setText("");
        pass(1100);
        waitFor(() -> count() >= 4);
    }

    @Test
    public void aTappedPictureOpensInTheEditor() throws Exception {
        open();
        pass(100);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        MainActivity editor = startNext(albums, MainActivity.class);
        String url = editor.getIntent().getStringExtra("cropp_path");
        // The editor gets the picture's address on the stub server's port, shows it 90 px wide,
        // and was started for 9824.
        assertEquals(server.getAddress().getPort(), android.net.Uri.parse(url).getPort());
        ImageView photo = editor.findViewById(R.id.frontImageview);
        waitFor(() -> shown(photo) != null);
        assertEquals(90, shown(photo).getWidth());
        assertEquals(9824, shadowOf(albums).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        open();
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        int loaded = count();
        int port = server.getAddress().getPort();
        // With the server stopped the next page fails and the count stays. The server restarts on
        // the same port because the saved base URL names that port.
        server.stop(0);
        scrollToEnd();
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(loaded, count());
        server = ApiServer.start(port, dataFile(), new java.io.File("stubs/server/files"));
        // The failed page is asked for again on a later scroll, so the loop keeps scrolling up and
        // back to the end.
        waitFor(() -> {
            try {
                list.scrollBy(0, -300);
                scrollToEnd();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return count() > loaded;
        });
        // If two pages had loaded before the failure, the retried page is the short one of two,
        // with night at position 9. Otherwise it is a full page of four starting with nature at
        // position 4.
        assertEquals(loaded + (loaded == 8 ? 2 : 4), count());
        assertEquals(loaded == 8 ? "night" : "nature", titles().get(loaded == 8 ? 9 : 4));
    }
}
