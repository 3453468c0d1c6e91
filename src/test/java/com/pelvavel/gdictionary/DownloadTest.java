/*
 * Exercises the saved-entries screen, filling the app_download table either by saving entries
 * through the detail menu or by inserting rows directly with AppDownloadApiUtils. Each test
 * reaches DownloadActivity as a user would, through the user tab's menu, and reads rows from its
 * pull-to-refresh ListView. The checks cover ordering by save time, opening a saved entry,
 * deletion that persists, pages of ten rows and the title keyword filter.
 */
package com.pelvavel.gdictionary;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvavel.gdictionary.activities.DetailActivity;
import com.pelvavel.gdictionary.activities.DownloadActivity;
import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.db.AppDownloadApiUtils;
import com.pelvavel.gdictionary.models.DownloadEntryItem;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.rc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The saved entries (DownloadActivity), read from the local app_download table. */
public class DownloadTest extends AppTestBase {

    @Test
    public void savedEntriesListNewestFirstOpenAndDelete() throws Exception {
        MainActivity main = startApp();
        EntryItem older = (EntryItem) item(list(main), 4);
        EntryItem newer = (EntryItem) item(list(main), 5);
        save(main, 4);
        Thread.sleep(1100); // addtime counts seconds
        save(main, 5);

        DownloadActivity dl = openDownloads(main);
        ListView lv = list(dl);
        waitUntil(() -> rows(lv) == 2);
        // Newest first: row 0 holds the entry that was saved second.
        assertEquals(newer.getTitle(), ((DownloadEntryItem) item(lv, 0)).getTitle());
        assertEquals(older.getTitle(), ((DownloadEntryItem) item(lv, 1)).getTitle());

        tapRow(lv, 1);
        // A saved row opens DetailActivity on the saved file, which shows the title in <h1> rather
        // than loading the server page.
        DetailActivity d = open(Robolectric.buildActivity(DetailActivity.class, nextStarted(dl)));
        assertTrue(DetailTest.web(d).getLastLoadDataWithBaseURL().data.contains("<h1>" + older.getTitle() + "</h1>"));

        // 清除 on the first row
        ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(0, null, lv)
                .findViewById(R.id.del_text).performClick();
        // Row views come from the wrapped adapter because the ListView's adapter is a header
        // wrapper. Deleting row 0, the newer entry, leaves the older one as the only row.
        waitUntil(() -> rows(lv) == 1);
        assertEquals("删除成功", toast());
        assertEquals(older.getTitle(), ((DownloadEntryItem) item(lv, 0)).getTitle());
        // A freshly opened DownloadActivity reads the table again, so one row here shows the
        // delete was stored and not merely dropped from the adapter.
        assertEquals(1, rows(list(openDownloads(main))));
    }

    @Test
    public void pagesOfTenAndTitleKeywordFilter() throws Exception {
        MainActivity main = startApp();
        AppDownloadApiUtils db = new AppDownloadApiUtils(main);
        String[] titles = { "Габбро", "Галечник", "Галит", "Гейзер", "Геосинклиналь", "Гидротермальная порода",
                "Глина", "Глинистая порода", "Гнейс", "Горная порода", "Горст", "Гранит" };
        for (int i = 0; i < titles.length; i++) {
            // Each insert returns 0. The entry ids run from 1001 to 1012 and the other fields are
            // placeholders, so only the titles matter to the filter.
            assertEquals(0, db.addDownload("" + (1001 + i), "RC", titles[i], "e", "<para>b</para>", "t", "c", "<p>h</p>"));
        }
        DownloadActivity dl = openDownloads(main);
        ListView lv = list(dl);
        // The first page shows 10 of the 12 rows, and pulling from the end loads the remaining 2.
        waitUntil(() -> rows(lv) == 10);
        PullToRefreshListView pull = (PullToRefreshListView) dl.findViewById(R.id.pull_list);
        pull(pull, Mode.PULL_FROM_END);
        waitUntil(() -> rows(lv) == 12);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            seen.add(((DownloadEntryItem) item(lv, i)).getTitle());
        }
        // Twelve distinct titles show that page 2 did not repeat rows from page 1.
        assertEquals(12, seen.size());
        // past the end: an empty page keeps the rows
        pull(pull, Mode.PULL_FROM_END);
        settle();
        assertEquals(12, rows(lv));

        ((EditText) dl.findViewById(R.id.searchText)).setText("порода");
        // Setting the text filters without a submit, and three of the twelve titles contain
        // порода.
        waitUntil(() -> rows(lv) == 3);
        for (int i = 0; i < 3; i++) {
            assertTrue(((DownloadEntryItem) item(lv, i)).getTitle().contains("порода"));
        }
        // a short page ends paging
        assertEquals(Mode.PULL_FROM_START, pull.getMode());
        ((EditText) dl.findViewById(R.id.searchText)).setText("нет такого");
        // A keyword that matches no title empties the list, and clearing it brings back the first
        // page of 10.
        waitUntil(() -> rows(lv) == 0);
        ((EditText) dl.findViewById(R.id.searchText)).setText("");
        waitUntil(() -> rows(lv) == 10);
    }

    /** Opens the entry of the search row and saves it through its menu. */
    private static void save(MainActivity main, int row) {
        // Counting toasts before the save lets the wait catch this save's toast even when an
        // identical earlier toast is still the latest.
        DetailActivity d = open(Robolectric.buildActivity(DetailActivity.class, DetailTest.detailIntent(main, row)));
        int toasts = ShadowToast.shownToastCount();
        DetailTest.menu(d, R.id.menu_save);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("保存成功", toast());
        d.finish();
    }

    /** User tab, row 2 (下载词条). */
    private static DownloadActivity openDownloads(MainActivity main) {
        main.findViewById(R.id.tab_user).performClick();
        waitUntil(() -> main.findViewById(R.id.listview) != null);
        ListView menu = (ListView) main.findViewById(R.id.listview);
        // The menu list exists only once the user tab has been clicked. Position 2 with id 2 picks
        // its third row.
        menu.performItemClick(null, 2, 2);
        Intent i = nextStarted(main);
        assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
        return open(Robolectric.buildActivity(DownloadActivity.class, i));
    }
}
