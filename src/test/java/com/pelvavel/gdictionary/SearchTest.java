/*
 * Exercises keyword search on the main screen's pull-to-refresh list against the stub server. It
 * covers the first page of ten matches with its translation, the empty answer, and pull-up paging
 * that only loads after a paid and checked purchase. It also covers the reload by pull-down and
 * the switch of pull mode when a first page comes back short. Further tests leave the tab while a
 * request is running, draw an entry from another dictionary, and search the downloaded RC.db with
 * the server stopped; that last test restarts the shared server in finally.
 */
package com.pelvavel.gdictionary;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.OfflineActivity;
import com.pelvavel.gdictionary.adapters.EntryAdapter;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.models.EntryPage;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import webapi.StubApiServer;

import static com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH;
import static com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END;
import static com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Keyword search on the search tab, its paging behind the purchase check, and the offline file. */
public class SearchTest extends AppTestBase {

    private static void type(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.searchText)).setText(text);
    }

    private static String title(ListView lv, int row) {
        // Titles are read from the adapter's EntryItem models, not from the drawn row text.
        return ((EntryItem) item(lv, row)).getTitle();
    }

    @Test
    public void typingListsMatchesWithTranslationAndNoMatchEmptiesTheList() {
        MainActivity main = startApp();
        ListView lv = list(main);
        type(main, "порода");
        // waitUntil polls until the answer's first row is in place, and only then is the row count
        // checked.
        waitUntil(() -> "Вулканическая порода".equals(title(lv, 0)));
        assertEquals(10, rows(lv));
        TextView translation = lv.getAdapter().getView(1, null, lv).findViewById(R.id.etitle);
        assertEquals("火山岩：由火山作用形成的岩石的总称。", translation.getText().toString());

        type(main, "нет такого"); // a space too: the server answers an empty page
        waitUntil(() -> rows(list(main)) == 0);
        // An empty page is reported with the no-more-content toast.
        assertEquals("已无更多内容", toast());
    }

    @Test
    public void pullsNeedPurchaseThenPageTwoIsAppendedAndAShortPageEndsPaging() throws Exception {
        MainActivity main = startApp();
        PullToRefreshListView lvPull = main.findViewById(R.id.pull_list);
        type(main, "порода");
        waitUntil(() -> "Вулканическая порода".equals(title(list(main), 0)));

        // unbought: the pull just stops
        pull(lvPull, PULL_FROM_END);
        settle();
        assertEquals("尚未购买此产品", toast());
        assertFalse(lvPull.isRefreshing());
        assertEquals(10, rows(list(main)));

        buyAndPay();
        // the first check after paying records the purchase only
        pull(lvPull, PULL_FROM_END);
        waitUntil(() -> "检查到已购买此产品，请重新刷新页面".equals(toast()));
        // That first pull loads no page, so the count is still ten.
        assertEquals(10, rows(list(main)));

        // A pull-up while the server is unreachable must leave the ten rows as they were.
        pullUpWhileServerIsDown(lvPull);
        assertEquals(10, rows(list(main)));
        pull(lvPull, PULL_FROM_END);
        // Page two holds the three remaining matches and is appended to the first ten: 10 + 3 = 13
        // rows, with the last at index 12. Both pull directions stay open afterwards.
        waitUntil(() -> rows(list(main)) == 13);
        assertEquals("Эффузивная порода", title(list(main), 12));
        assertEquals(BOTH, lvPull.getMode());

        pull(lvPull, PULL_FROM_START);
        // Pull-down reloads from page one and replaces the appended rows.
        waitUntil(() -> rows(list(main)) == 10);

        // a first page under 5 rows ends paging: only the pull-down stays
        type(main, "гранит");
        // Гранит matches a single entry, so the first page has one row.
        waitUntil(() -> rows(list(main)) == 1);
        assertEquals("已到最后一页！", toast());
        assertEquals(PULL_FROM_START, lvPull.getMode());
    }

    /** The search tab is left before its answer comes: the answer has no screen to show on, and nothing breaks. */
    @Test
    public void leavingTheTabBeforeTheAnswerComes() {
        MainActivity main = startApp();
        type(main, "порода");
        main.findViewById(R.id.tab_user).performClick();
        settle();
        // The late answer does not disturb the user tab, whose menu still shows its seven rows.
        assertEquals(7, userMenu(main).getCount());
    }

    /** An entry with neither title nor translation (another dictionary's) still gets its row. */
    @Test
    public void entryWithoutTitleOrTranslationStillHasARow() {
        MainActivity main = startApp();
        EntryPage page = new EntryPage();
        EntryItem entry = new EntryItem();
        entry.setDictId(GDictInfo.ES_Basic);
        page.getDataTable().add(entry);
        // The adapter is built from a hand-made page without the server. The missing translation
        // is drawn as an empty string.
        View row = new EntryAdapter(main, page).getView(0, null, list(main));
        assertEquals("", ((TextView) row.findViewById(R.id.etitle)).getText().toString());
    }

    @Test
    public void withUseOfflineOnTheSearchReadsTheDownloadedFileWithoutTheServer() throws Exception {
        MainActivity main = startApp();
        // The offline screen is opened directly rather than from the menu row, so no purchase is
        // needed to download here.
        OfflineActivity offline = open(Robolectric.buildActivity(OfflineActivity.class));
        offline.findViewById(R.id.btnDownload).performClick();
        waitUntil(() -> "成功下载".equals(toast()));
        CheckBox useOffline = offline.findViewById(R.id.useOffline);
        server.stop();
        try {
            // "use offline" off: the search goes to the (unreachable) server
            useOffline.setChecked(true);
            useOffline.setChecked(false);
            type(main, "порода");
            // With the server stopped, the online search ends with the no-content toast and no
            // rows.
            waitUntil(() -> "无内容".equals(toast()));
            assertEquals(0, rows(list(main)));

            useOffline.setChecked(true);
            type(main, "порода");
            // The same keyword now reads RC.db. Its first page also has ten rows, and the body
            // comes back from the encrypted html column as stored, para tags included.
            waitUntil(() -> rows(list(main)) == 10);
            assertEquals("Вулканическая порода", title(list(main), 0));
            assertEquals("<para>火山岩：由火山作用形成的岩石的总称。</para>", ((EntryItem) item(list(main), 0)).getBody());

            // the letter index reads it too, by its first letter (PY)
            main.findViewById(R.id.tab_az).performClick();
            // The A–Z tab also reads the file through the py column, which OfflineDb fills with
            // each title's first letter. Six rows are listed, and the first is Абразия.
            waitUntil(() -> rows(list(main)) == 6 && "Абразия".equals(title(list(main), 0)));
        } finally {
            // The server is restarted in finally so that later tests find it on 8335.
            server = StubApiServer.start(8335);
        }
    }
}
