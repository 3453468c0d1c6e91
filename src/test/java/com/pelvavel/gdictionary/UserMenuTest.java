/*
 * Walks the user menu's seven rows and the intents they start, including the two refusals: no
 * purchase for row 3 and no network for row 6. It then drives the remove-all icons of rows 0–2,
 * which confirm with a dialog and clear ratings, browse records or downloaded entries. Records are
 * seeded and counted through the app's own WebApiServer, which posts to the stub server. The menu
 * helper waits until seven row views are laid out, so getChildAt(row) is that menu row.
 */
package com.pelvavel.gdictionary;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.pelvavel.gdictionary.activities.DetailActivity;
import com.pelvavel.gdictionary.activities.DownloadActivity;
import com.pelvavel.gdictionary.activities.LearnActivity;
import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.WebViewActivity;
import com.pelvavel.gdictionary.activities.pay.PayActivity;
import com.pelvavel.gdictionary.rc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.edu.dalneto.api.web.AppManager;
import cn.edu.dalneto.api.web.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user menu's seven rows and the remove-all icons of rows 0–2. */
public class UserMenuTest extends AppTestBase {

    @Test
    public void sevenRowsOpenTheirScreens() {
        MainActivity main = startApp();
        ListView menu = menu(main);
        String[] titles = { "我的收藏", "浏览记录", "下载词条", "离线数据", "APP反馈", "购买此产品", "关于APP" };
        assertEquals(7, menu.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            // Titles are read from the laid-out child views, which is why menu() waits for seven
            // children.
            assertEquals(titles[i], ((TextView) menu.getChildAt(i).findViewById(R.id.menuTitle)).getText().toString());
        }
        Intent i = tap(main, menu, 0);
        assertEquals(LearnActivity.class.getName(), i.getComponent().getClassName());
        // Rows 0 and 1 both open LearnActivity and are told apart by the cat extra: 2 for row 0
        // and 1 for row 1.
        assertEquals(2, i.getIntExtra("cat", 0));
        assertEquals(1, tap(main, menu, 1).getIntExtra("cat", 0));
        assertEquals(DownloadActivity.class.getName(), tap(main, menu, 2).getComponent().getClassName());
        // Without a purchase, row 3 starts nothing and explains why with a toast.
        assertNull(tap(main, menu, 3));
        assertEquals("购买产品后才能下载离线包!", toast());
        i = tap(main, menu, 4);
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        // The feedback address ends with a user id that the test does not fix, so only its prefix
        // is compared; WebPagesTest checks it in full.
        assertTrue(i.getStringExtra("url").startsWith("http://127.0.0.1:8335/MobileFeedback/SubmitApp?AppId=GeoRCDict&UserId="));
        assertEquals(PayActivity.class.getName(), tap(main, menu, 5).getComponent().getClassName());
        i = tap(main, menu, 6);
        assertEquals("关于APP", i.getStringExtra("title"));
        assertEquals("http://127.0.0.1:8335/MobileFeedback/About?AppId=GeoRCDict&Device=0", i.getStringExtra("url"));

        // With no active network the about row starts nothing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(tap(main, menu, 6));
        assertEquals("请连接网络后查看App介绍!", toast());
    }

    /** Each remove-all icon asks first and clears only its own records: ratings, history, saved entries. */
    @Test
    public void removeAllIconsAskAndClearTheirOwnRecords() {
        MainActivity main = startApp();
        WebApiServer api = AppManager.getInstance().getWebApiServer();
        // Entry 1015 is rated through the app's API client. With no PageIndex, the stub treats
        // this as setting a rating, which gives row 0's icon something to remove.
        api.Post("AppRating", new String[] { "DictId", "Data", "Rating" }, new String[] { "RC", "1015", "2" });
        tapRow(list(main), 0);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, nextStarted(main)).setup().get();
        // The entry is saved from the first row's detail screen, and a browse record must also
        // exist before the menu is used.
        detail.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> "保存成功".equals(toast()));
        waitUntil(() -> count("AppBrowse") > 0);

        ListView menu = menu(main);
        removeAll(menu, 0, false);
        assertEquals("是否移除所有收藏记录？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_message)).getText());
        // Answering no leaves the single rating in place.
        settle();
        assertEquals(1, count("AppRating"));
        removeAll(menu, 0, true);
        waitUntil(() -> "清除成功".equals(toast()));
        assertEquals(0, count("AppRating"));
        // Row 0's clean removes ratings only, so the browse records survive.
        assertTrue(count("AppBrowse") > 0);

        // Recorded toasts are cleared so that the wait below cannot match the earlier success
        // toast.
        ShadowToast.reset();
        removeAll(menu, 1, true);
        waitUntil(() -> "清除成功".equals(toast()));
        assertEquals(0, count("AppBrowse"));

        removeAll(menu, 2, true);
        assertEquals("删除所有成功", toast());
        // The second removal finds nothing left and reports failure.
        removeAll(menu, 2, true);
        assertEquals("删除所有失败", toast());
        // Row 2 carries the icon and row 3 hides it.
        assertEquals(View.VISIBLE, menu.getChildAt(2).findViewById(R.id.menuGoto).getVisibility());
        assertEquals(View.GONE, menu.getChildAt(3).findViewById(R.id.menuGoto).getVisibility());

        // a row view the list recycles for another row takes that row's icon and question
        View recycled = menu.getAdapter().getView(1, menu.getAdapter().getView(5, null, menu), menu);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.menuGoto).getVisibility());
        recycled.findViewById(R.id.menuGoto).performClick();
        assertEquals("是否移除所有浏览记录？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_message)).getText());
        answerDialog(false);
        // Reusing the same view for row 4 hides the icon again.
        assertEquals(View.GONE, menu.getAdapter().getView(4, recycled, menu).findViewById(R.id.menuGoto).getVisibility());
    }

    /**
     * This switches to the user tab and waits until all seven rows are laid out as children, since
     * the callers click and read child views by index.
     */
    private static ListView menu(MainActivity main) {
        main.findViewById(R.id.tab_user).performClick();
        waitUntil(() -> main.findViewById(R.id.listview) != null
                && ((ListView) main.findViewById(R.id.listview)).getChildCount() == 7);
        return (ListView) main.findViewById(R.id.listview);
    }

    private static Intent tap(MainActivity main, ListView menu, int row) {
        // The click is performed on the row's own view, and the intent started is returned, or
        // null when the tap started nothing.
        menu.performItemClick(menu.getChildAt(row), row, row);
        return nextStarted(main);
    }

    private static void removeAll(ListView menu, int row, boolean yes) {
        // This taps the row's remove-all icon, then answers the confirmation dialog with yes or
        // no.
        menu.getChildAt(row).findViewById(R.id.menuGoto).performClick();
        answerDialog(yes);
    }

    private static int count(String model) {
        // This asks for page 1 with up to 100 records, an empty DictId and an empty Keyword. With
        // the stub server these match every record of the model. The DataTable array is then
        // counted.
        String ret = AppManager.getInstance().getWebApiServer().Post(model,
                new String[] { "DictId", "Keyword", "PageIndex", "PageSize" }, new String[] { "", "", "1", "100" });
        return JsonParser.parseString(ret).getAsJsonObject().getAsJsonArray("DataTable").size();
    }
}
