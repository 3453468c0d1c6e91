/*
 * Checks the learn tab's segments and the three LearnActivity lists, ratings, browse history and
 * collects, against the web API. Records are created either through the UI, with the rating dialog
 * or by opening a detail, or by posting directly through AppManager's web API server. count reads
 * the server's own listing, so tests can wait for a write to land. menuRow reaches ratings and
 * history through the user tab, collects are opened as a bare LearnActivity, and
 * pullUpAsksForAnEmptyPageAgain holds the paging steps that ratings and history share.
 */
package com.pelvavel.gdictionary;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvavel.gdictionary.activities.DetailActivity;
import com.pelvavel.gdictionary.activities.LearnActivity;
import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.fragments.subfragments.BrowseFragment;
import com.pelvavel.gdictionary.fragments.subfragments.RatingFragment;
import com.pelvavel.gdictionary.models.BrowseItem;
import com.pelvavel.gdictionary.models.CollectItem;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.models.RatingItem;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.views.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cn.edu.dalneto.api.web.AppManager;

import static org.junit.Assert.assertEquals;

/** Ratings, browse history and collect lists, and the learn tab's segmented control. */
public class LearnListsTest extends AppTestBase {

    @Test
    public void learnTabShowsRatingsFirstAndSwitchesToHistoryAndBack() {
        MainActivity main = startApp();
        main.findViewById(R.id.tab_learn).performClick();
        // The fragment in content_frame is polled until it changes type.
        waitUntil(() -> frame(main) instanceof RatingFragment);
        ViewGroup segments = (ViewGroup) main.findViewById(R.id.header_segment);
        // Segment 1 is the history segment and segment 0 the ratings segment.
        assertEquals("浏览记录", ((TextView) segments.getChildAt(1)).getText().toString());
        segments.getChildAt(1).performClick();
        waitUntil(() -> frame(main) instanceof BrowseFragment);
        segments.getChildAt(0).performClick();
        waitUntil(() -> frame(main) instanceof RatingFragment);
    }

    @Test
    public void ratedEntryIsListedWithItsStarsOpensAndDeletes() {
        MainActivity main = startApp();
        EntryItem entry = (EntryItem) item(list(main), 0);
        DetailActivity detail = openDetail(main, list(main), 0);
        detail.findViewById(R.id.btnRating).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rb)).setStar(4);
        answerDialog(true);
        waitUntil(() -> "设置成功".equals(toast()));

        Activity ratings = menuRow(main, 0);
        assertEquals("我的收藏", title(ratings));
        ListView lv = list(ratings);
        waitUntil(() -> rows(lv) > 0);
        // Searching by the title narrows the list to the entry rated here, whatever other ratings
        // exist.
        search(ratings, entry.getTitle());
        waitUntil(() -> rows(lv) == 1 && entry.getTitle().equals(((RatingItem) item(lv, 0)).getData()));
        View row = rowView(lv, 0);
        assertEquals(4, (int) ((RatingBar) row.findViewById(R.id.rb)).getRating());
        // The row's etitle view shows the entry body with its <para> tags removed.
        assertEquals(entry.getBody().replace("<para>", "").replace("</para>", ""),
                ((TextView) row.findViewById(R.id.etitle)).getText().toString());
        tapRow(lv, 0);
        // Tapping a rating row starts the detail for the rated entry's id.
        assertEquals(entry.getEntryid(), nextStarted(ratings).getStringExtra("entryid"));
        rowView(lv, 0).findViewById(R.id.del_text).performClick();
        // Deleting asks for confirmation before the row goes.
        answerDialog(true);
        waitUntil(() -> rows(lv) == 0);
        assertEquals("删除成功", toast());
    }

    @Test
    public void historyListsViewsNewestFirstOpensAndDeletes() {
        MainActivity main = startApp();
        ListView search = list(main);
        String first = ((EntryItem) item(search, 1)).getTitle();
        String second = ((EntryItem) item(search, 2)).getTitle();
        // Counts are taken before and after, so the test needs no empty server: each detail
        // opening adds one AppBrowse record.
        int before = count("AppBrowse");
        openDetail(main, search, 1);
        waitUntil(() -> count("AppBrowse") == before + 1);
        openDetail(main, search, 2);
        waitUntil(() -> count("AppBrowse") == before + 2);

        Activity history = menuRow(main, 1);
        assertEquals("浏览记录", title(history));
        ListView lv = list(history);
        waitUntil(() -> rows(lv) >= 2);
        // Newest first: the entry viewed second is row 0.
        assertEquals(second, ((BrowseItem) item(lv, 0)).getData());
        assertEquals(first, ((BrowseItem) item(lv, 1)).getData());
        search(history, first);
        waitUntil(() -> rows(lv) == 1 && first.equals(((BrowseItem) item(lv, 0)).getData()));
        tapRow(lv, 0);
        assertEquals(((EntryItem) item(search, 1)).getEntryid(), nextStarted(history).getStringExtra("entryid"));
        rowView(lv, 0).findViewById(R.id.del_text).performClick();
        answerDialog(true);
        waitUntil(() -> rows(lv) == 0);
        // Deleting the one history row removes exactly one server record.
        assertEquals(before + 1, count("AppBrowse"));
    }

    /** Collects: LearnActivity with no cat; a delete the server refuses (Code 0) leaves the row. */
    @Test
    public void collectsListSearchOpenAndDeleteOnlyOnCodeOne() {
        startApp();
        Activity collects = open(Robolectric.buildActivity(LearnActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LearnActivity.class)));
        assertEquals("收藏词条", title(collects));
        ListView lv = list(collects);
        // The collects list starts with three records on the server.
        waitUntil(() -> rows(lv) == 3);
        search(collects, "Гран");
        waitUntil(() -> rows(lv) == 1);
        CollectItem granite = (CollectItem) item(lv, 0);
        assertEquals("Гранит", granite.getData());
        tapRow(lv, 0);
        // The Гранит collect starts the detail with entry id 1012.
        assertEquals("1012", nextStarted(collects).getStringExtra("entryid"));
        rowView(lv, 0).findViewById(R.id.del_text).performClick();
        answerDialog(true);
        waitUntil(() -> rows(lv) == 0);

        search(collects, "");
        // Clearing the keyword brings back the two remaining collects.
        waitUntil(() -> rows(lv) == 2);
        CollectItem gone = (CollectItem) item(lv, 1);
        // The record is deleted on the server behind the list, so the app's own delete later gets
        // Code 0.
        AppManager.getInstance().getWebApiServer().Delete("AppCollect", new String[] { "CollectId" },
                new String[] { gone.getCollectId() });
        rowView(lv, 1).findViewById(R.id.del_text).performClick();
        answerDialog(true);
        waitUntil(() -> "删除失败，记录不存在".equals(toast()));
        // Both rows remain because only a Code 1 reply removes a row.
        assertEquals(2, rows(lv));
    }

    /**
     * Paging: a full page lets pull-up append the next; a pull-up that finds nothing asks for that page again next
     * time; a short (under 5 rows) page ends pulling up.
     */
    @Test
    public void ratingPagesAppendAndAShortPageEndsPullingUp() throws Exception {
        MainActivity main = startApp();
        // Adds ratings with ids from 1030 upward until count reports 20, which gives two full
        // pages of 10.
        for (int id = 1030; count("AppRating") < 20; id++) {
            rate(id);
        }
        Activity ratings = menuRow(main, 0);
        ListView lv = list(ratings);
        PullToRefreshListView pull = (PullToRefreshListView) ratings.findViewById(R.id.pull_list);
        // Rating 1060 is the 21st record, and it fills the page 3 that was empty.
        pullUpAsksForAnEmptyPageAgain(ratings, () -> rate(1060));
        // After the appends, pulling both ways is still enabled.
        assertEquals(Mode.BOTH, pull.getMode());
        // Pulling from the start reloads page 1, so the list drops back to 10 rows.
        pull(pull, Mode.PULL_FROM_START);
        waitUntil(() -> rows(lv) == 10);

        search(ratings, "Кварц");
        // Only 2 ratings match, fewer than 5, so the mode drops to PULL_FROM_START. Clearing the
        // keyword restores a full page and BOTH.
        waitUntil(() -> rows(lv) == 2);
        assertEquals(Mode.PULL_FROM_START, pull.getMode());
        search(ratings, "");
        waitUntil(() -> rows(lv) == 10);
        assertEquals(Mode.BOTH, pull.getMode());
    }

    /** History: a pull-up past the last page finds nothing; once a new view fills that page, the next pull-up lists it. */
    @Test
    public void historyPullUpAsksForAnEmptyPageAgain() {
        MainActivity main = startApp();
        for (int id = 1001; count("AppBrowse") < 20; id++) {
            view(id);
        }
        pullUpAsksForAnEmptyPageAgain(menuRow(main, 1), () -> view(1030));
        AppManager.getInstance().getWebApiServer().Delete("AppClean", new String[] { "BrowseId" }, new String[] { "" });
    }

    /** On a list of 20 records: page 2 is appended, page 3 is empty, and once addOne fills it the next pull-up lists it. */
    private static void pullUpAsksForAnEmptyPageAgain(Activity screen, Runnable addOne) {
        ListView lv = list(screen);
        PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.pull_list);
        waitUntil(() -> rows(lv) == 10);
        pull(pull, Mode.PULL_FROM_END);
        waitUntil(() -> rows(lv) == 20);
        pull(pull, Mode.PULL_FROM_END);
        // Nothing changes for a wait to detect, so settle lets the empty page 3 reply arrive
        // before the row count is checked.
        settle();
        assertEquals(20, rows(lv));
        // Once addOne puts a 21st record on page 3, the next pull-up asks for page 3 again rather
        // than page 4, and it appends that one row.
        addOne.run();
        pull(pull, Mode.PULL_FROM_END);
        waitUntil(() -> rows(lv) == 21);
    }

    private static void rate(int id) {
        // Rates the record whose Data is id with 3 stars in dictionary RC.
        AppManager.getInstance().getWebApiServer().Post("AppRating", new String[] { "DictId", "Data", "Rating" },
                new String[] { "RC", "" + id, "3" });
    }

    /** Records a view of the entry, as the detail screen does. */
    private static void view(int id) {
        AppManager.getInstance().getWebApiServer().Post("AppBrowse", new String[] { "DictId", "Data" },
                new String[] { "RC", "" + id });
    }

    private static Fragment frame(MainActivity main) {
        // The fragment held in content_frame shows which learn segment is active.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static DetailActivity openDetail(Activity from, ListView lv, int row) {
        tapRow(lv, row);
        // setup() runs the activity through its lifecycle, so this opening alone is what the
        // history test counts as a browse.
        return Robolectric.buildActivity(DetailActivity.class, nextStarted(from)).setup().get();
    }

    /** Taps a row of the user tab's menu and opens the screen it starts. */
    private static Activity menuRow(MainActivity main, int row) {
        main.findViewById(R.id.tab_user).performClick();
        waitUntil(() -> main.findViewById(R.id.listview) != null);
        ((ListView) main.findViewById(R.id.listview)).performItemClick(null, row, row);
        // Row 0 of the user menu opens ratings and row 1 opens history, and both start
        // LearnActivity.
        Intent started = nextStarted(main);
        assertEquals(LearnActivity.class.getName(), started.getComponent().getClassName());
        return open(Robolectric.buildActivity(LearnActivity.class, started));
    }

    private static String title(Activity a) {
        // The list's title is the fragment_tag text inside the header.
        return ((TextView) a.findViewById(R.id.myHeader).findViewById(R.id.fragment_tag)).getText().toString();
    }

    private static void search(Activity a, String text) {
        ((EditText) a.findViewById(R.id.searchText)).setText(text);
    }

    private static View rowView(ListView lv, int row) {
        // getView builds a fresh row view from the wrapped adapter, so row indexes skip the
        // wrapper's headers and the row's buttons can be clicked directly.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(row, null, lv);
    }

    /** How many records the server lists for the user (the same signed post the list sends). */
    private static int count(String model) {
        // The count is the length of the DataTable array in the JSON reply, so it can never exceed
        // the page size of 100.
        String ret = AppManager.getInstance().getWebApiServer().Post(model,
                new String[] { "DictId", "Keyword", "PageIndex", "PageSize" }, new String[] { "", "", "1", "100" });
        return JsonParser.parseString(ret).getAsJsonObject().getAsJsonArray("DataTable").size();
    }
}
