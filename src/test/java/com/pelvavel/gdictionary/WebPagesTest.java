/*
 * Opens the word-feedback, app-feedback and about pages. For each one it checks that
 * WebViewActivity shows the expected title and loads exactly the expected stub-server address. It
 * also checks that a direct GET of that address answers 200 with GeoRCDict in the page. The
 * word-feedback address is rebuilt from the first search row's entry id and its URL-encoded title.
 * Finally, the about row is shown to start nothing without a network.
 */
package com.pelvavel.gdictionary;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavel.gdictionary.activities.DetailActivity;
import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.WebViewActivity;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.rc.R;

import cn.edu.dalneto.api.web.MetaUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App feedback, about and word feedback load their server pages in WebViewActivity. */
public class WebPagesTest extends AppTestBase {

    private static final String ROOT = "http://127.0.0.1:8335/";

    /** Opens the WebViewActivity the intent names, checks its title and loaded address, and that the page answers. */
    private static void assertPage(Intent intent, String title, String url) throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(title, ((TextView) web.findViewById(R.id.fragment_tag)).getText().toString());
        // The shadow WebView only records the last loaded URL, so the page itself is fetched
        // separately below.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            // The stub server echoes the query parameters into the page, so the AppId value
            // appears in it.
            assertTrue(new String(in.readAllBytes(), "utf-8").contains("GeoRCDict"));
        }
    }

    @Test
    public void feedbackAboutAndWordFeedbackPages() throws Exception {
        MainActivity main = startApp();
        EntryItem entry = (EntryItem) item(list(main), 0);
        tapRow(list(main), 0);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, nextStarted(main)).setup().get();
        detail.findViewById(R.id.btnFeedback).performClick();
        // The Cyrillic title is percent-encoded as UTF-8, and the whole expected string has to
        // equal the loaded URL exactly.
        assertPage(nextStarted(detail), "单词反馈", ROOT + "MobileFeedback/Submit?AppId=GeoRCDict&UserId=" + MetaUtils.getUserId()
                + "&EntryId=" + entry.getEntryid() + "&DictId=RC&Word=" + URLEncoder.encode(entry.getTitle(), "utf-8"));

        ListView menu = userMenu(main);
        // Row 4 is app feedback and row 6 is about. The about address carries a device flag
        // instead of the user id.
        menu.performItemClick(null, 4, 4);
        assertPage(nextStarted(main), "APP反馈", ROOT + "MobileFeedback/SubmitApp?AppId=GeoRCDict&UserId=" + MetaUtils.getUserId());
        menu.performItemClick(null, 6, 6);
        assertPage(nextStarted(main), "关于APP", ROOT + "MobileFeedback/About?AppId=GeoRCDict&Device=0");

        // without a network the about page is not opened
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        expectToast("请连接网络后查看App介绍!", () -> menu.performItemClick(null, 6, 6));
        // No WebViewActivity is started after the refusal.
        assertNull(nextStarted(main));
    }
}
