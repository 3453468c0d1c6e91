/*
 * Drives DetailActivity under Robolectric against the running web API. Each test starts the app,
 * taps a search row to capture the intent MainActivity starts, and rebuilds DetailActivity from
 * that intent as often as it needs. The shadow WebView tells the page sources apart: a server page
 * shows up as a last loaded URL, while a saved file or the offline database leaves that URL null
 * and arrives only through loadDataWithBaseURL. Results are read back from toasts, files under the
 * data root and the server's browse list, and DownloadTest reuses detailIntent, web and menu.
 */
package com.pelvavel.gdictionary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.pelvavel.gdictionary.activities.DetailActivity;
import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.WebViewActivity;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;
import com.pelvavel.gdictionary.views.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.edu.dalneto.api.web.AppManager;
import cn.edu.dalneto.api.web.Md5Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry detail screen, its three page sources, its menu and the right swipe. */
public class DetailTest extends AppTestBase {

    /**
     * One intent is opened twice, so the second DetailActivity finds the file the first one saved.
     * The test builds the expected path itself, download/RC/ plus the MD5 of the entry title plus
     * .w, and checks only that the file exists.
     */
    @Test
    public void tappedEntryShowsServerPageIsRecordedAndSavesThroughMenu() {
        MainActivity main = startApp();
        EntryItem e = (EntryItem) item(list(main), 0);
        Intent intent = detailIntent(main, 0);
        DetailActivity d = open(Robolectric.buildActivity(DetailActivity.class, intent));
        assertTrue(web(d).getLastLoadedUrl().contains("MobileDetail/InfoById?AppId=GeoRCDict"));
        assertTrue(web(d).getLastLoadedUrl().endsWith("&DictId=RC&EntryId=" + e.getEntryid()));
        // The browse record is polled for rather than checked once: the server's AppBrowse list
        // must come to hold a record whose DataId is this entry's id.
        waitUntil(() -> browses().contains("\"DataId\":\"" + e.getEntryid() + "\""));

        menu(d, R.id.menu_save);
        waitUntil(() -> "保存成功".equals(toast()));
        File saved = new File(SysUtils.getDataRoot() + "/download/RC/" + Md5Utils.getMd5Str(e.getTitle()) + ".w");
        assertTrue(saved.exists());
        // opened again, the saved file is shown
        DetailActivity again = open(Robolectric.buildActivity(DetailActivity.class, intent));
        // A null last URL shows that the second opening never loaded the server page, so the
        // content had to come from the saved file.
        assertNull(web(again).getLastLoadedUrl());
        // the saved page as it is: loadData would need its "#" and "%" escaped
        assertTrue(web(again).getLastLoadDataWithBaseURL().data.contains("<h1>" + e.getTitle() + "</h1>"));
    }

    @Test
    public void pageSourcesOfflineFileOnlyWhenSwitchedOnAndSavedFileFirst() throws Exception {
        MainActivity main = startApp();
        // Copies the offline database from the test server into db/RC.db under the data root,
        // replacing any earlier copy.
        try (InputStream in = new URL("http://127.0.0.1:8335/Dictionary/Offline/RC.db").openStream()) {
            new File(SysUtils.getDataRoot() + "/db").mkdirs();
            Files.copy(in, new File(SysUtils.getDataRoot() + "/db/RC.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // file present, "use offline" off: the server page
        useOffline(main, "false");
        EntryItem e = (EntryItem) item(list(main), 1);
        Intent intent = detailIntent(main, 1);
        assertNotNull(web(open(Robolectric.buildActivity(DetailActivity.class, intent))).getLastLoadedUrl());

        // The same intent now yields a local page, so the flag, and not the mere presence of the
        // file, picks the offline source.
        useOffline(main, "true");
        DetailActivity d = open(Robolectric.buildActivity(DetailActivity.class, intent));
        assertNull(web(d).getLastLoadedUrl());
        ShadowWebView.LoadDataWithBaseURL page = web(d).getLastLoadDataWithBaseURL();
        // The offline template is handed to the WebView with gbk as its declared encoding.
        assertEquals("gbk", page.encoding);
        // the file's entry, its columns decoded, fills the template
        for (String part : new String[] { "<h2>" + e.getTitle() + "</h2>", "<p>" + e.getEtitle() + "</p>",
                "<div>" + e.getBody() + "</div>", e.getTitleAllogeneic(), e.getClassification() }) {
            // Passing part as the message names the missing fragment when the assertion fails.
            assertTrue(part, page.data.contains(part));
        }

        // Saving works on an offline page too, and the saved file is then preferred on the next
        // opening even though offline mode is still on.
        menu(d, R.id.menu_save);
        waitUntil(() -> "保存成功".equals(toast()));
        DetailActivity again = open(Robolectric.buildActivity(DetailActivity.class, intent));
        // The <h1> heading marks the saved page, while the offline template puts the title in
        // <h2>, so this shows that the saved file won.
        assertTrue(web(again).getLastLoadDataWithBaseURL().data.contains("<h1>" + e.getTitle() + "</h1>"));
    }

    @Test
    public void saveSaysAlreadySavedThenFailsWithoutPageOrModel() {
        MainActivity main = startApp();
        Intent intent = detailIntent(main, 2);
        DetailActivity d = open(Robolectric.buildActivity(DetailActivity.class, intent));
        // The header's btnSave is used instead of the menu. The first click saves, and the second
        // finds the file and toasts 已保存.
        d.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> "保存成功".equals(toast()));
        d.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> "已保存".equals(toast()));

        // the history and ratings lists open the detail without the "model" extra
        Intent noModel = new Intent(intent).putExtra("model", (String) null).putExtra("term", "x");
        // With the model extra cleared, the save ends in 保存失败.
        open(Robolectric.buildActivity(DetailActivity.class, noModel)).findViewById(R.id.btnSave).performClick();
        waitUntil(() -> "保存失败".equals(toast()));

        // an entry the server does not have: no page to save
        Intent gone = new Intent(intent).putExtra("entryid", "9999").putExtra("term", "y");
        open(Robolectric.buildActivity(DetailActivity.class, gone)).findViewById(R.id.btnSave).performClick();
        waitUntil(() -> "下载失败".equals(toast()));
        // The saved file name follows the term extra, here y, so checking that name shows nothing
        // was written for the missing entry.
        assertFalse(new File(SysUtils.getDataRoot() + "/download/RC/" + Md5Utils.getMd5Str("y") + ".w").exists());
    }

    @Test
    public void menuRatesWithCurrentStarsOpensWordFeedbackAndSwipeModeCloses() throws Exception {
        MainActivity main = startApp();
        EntryItem e = (EntryItem) item(list(main), 3);
        DetailActivity d = open(Robolectric.buildActivity(DetailActivity.class, detailIntent(main, 3)));

        // The rating dialog opens on the entry's current stars: 0 before any rating, then 4 once
        // the first dialog has been confirmed with 4.
        menu(d, R.id.menu_collect);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog first = ShadowDialog.getLatestDialog();
        RatingBar rb = (RatingBar) first.findViewById(R.id.rb);
        assertEquals(0f, rb.getRating(), 0f);
        rb.setRating(4);
        answerDialog(true);
        waitUntil(() -> "设置成功".equals(toast()));
        menu(d, R.id.menu_collect);
        // Waiting for a dialog other than first keeps the dismissed dialog from satisfying the
        // check.
        waitUntil(() -> ShadowDialog.getLatestDialog() != first);
        assertEquals(4f, ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rb)).getRating(), 0f);
        // The second dialog is only checked for its starting stars and is then declined.
        answerDialog(false);

        menu(d, R.id.menu_feedback);
        // Feedback opens WebViewActivity with a url that ends with EntryId, DictId and then Word,
        // the title URL-encoded as UTF-8.
        Intent fb = nextStarted(d);
        assertEquals(WebViewActivity.class.getName(), fb.getComponent().getClassName());
        assertTrue(fb.getStringExtra("url").contains("MobileFeedback/Submit?AppId=GeoRCDict"));
        assertTrue(fb.getStringExtra("url").endsWith("&EntryId=" + e.getEntryid() + "&DictId=RC&Word="
                + URLEncoder.encode(e.getTitle(), "utf-8")));

        // copy mode at first: a swipe does nothing
        swipeRight(d);
        assertFalse(d.isFinishing());
        // Each menu_copy toggles the mode and toasts its new state: off, then on again, then off.
        // Only the last swipe, made with copy mode off, finishes the activity.
        menu(d, R.id.menu_copy);
        assertEquals("已关闭复制模式，侧滑可关闭详情", toast());
        menu(d, R.id.menu_copy);
        assertEquals("已启用复制模式，可以长按文本复制", toast());
        swipeRight(d);
        assertFalse(d.isFinishing());
        menu(d, R.id.menu_copy);
        swipeRight(d);
        assertTrue(d.isFinishing());
    }

    /**
     * Taps the row and returns the intent MainActivity starts, so callers can build DetailActivity
     * from it any number of times.
     */
    static Intent detailIntent(MainActivity main, int row) {
        tapRow(list(main), row);
        return nextStarted(main);
    }

    /**
     * The shadow's last loaded URL and last loadDataWithBaseURL call reveal which page source the
     * detail used.
     */
    static ShadowWebView web(Activity d) {
        return shadowOf((WebView) d.findViewById(R.id.webView1));
    }

    /** Opens the popup menu from the header button and picks the item. */
    static void menu(Activity d, int itemId) {
        // The popup is read from ShadowPopupMenu right after the click, so btnRight has to show a
        // fresh popup each time. performIdentifierAction with flags 0 runs the item as if it had
        // been tapped.
        d.findViewById(R.id.btnRight).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Raw reply listing the user's RC browse records, page 1 with up to 100 rows, searched as text
     * for a DataId.
     */
    private static String browses() {
        return AppManager.getInstance().getWebApiServer().Post("AppBrowse",
                new String[] { "DictId", "Keyword", "PageIndex", "PageSize" }, new String[] { "RC", "", "1", "100" });
    }

    /**
     * MODE_PRIVATE truncates the file, so the written true or false replaces any earlier value.
     */
    private static void useOffline(Context c, String value) throws Exception {
        try (FileOutputStream out = c.openFileOutput("useoffline", Context.MODE_PRIVATE)) {
            out.write(value.getBytes("UTF-8"));
        }
    }

    /** A fast 300 px move to the right. */
    private static void swipeRight(Activity a) {
        // Down at x 100, a move to 250 after 20 ms, and up at 400 after 40 ms: a 300 px rightward
        // move at a fixed height.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 300, 0));
    }
}
