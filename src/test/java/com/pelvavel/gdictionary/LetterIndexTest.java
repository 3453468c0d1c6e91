/*
 * Drives the letter index tab of MainActivity. Touches on the side letter bar pick a letter whose
 * entries fill the list, typing searches across every letter, and pulling up past the first 10
 * rows is gated by a purchase. The helpers read the first row's title and the header title, so
 * tests can wait for a letter's list to arrive.
 */
package com.pelvavel.gdictionary;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.pay.PayActivity;
import com.pelvavel.gdictionary.models.EntryItem;
import com.pelvavel.gdictionary.rc.R;

import org.junit.Test;

import static com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END;
import static org.junit.Assert.assertEquals;

/** The letter index tab (side letter bar, whole-dictionary typing, paging behind the purchase check). */
public class LetterIndexTest extends AppTestBase {

    /** Touches the side bar on its cell: "A-Z" is 0, then the 33 Cyrillic letters. */
    private static void touchLetter(MainActivity main, int cell) {
        View bar = main.findViewById(R.id.sideLetterBar);
        // Touches the middle of a cell: with 34 equal cells, cell 4 (Г) sits at 4.5/34 of the
        // bar's height.
        float y = bar.getHeight() * (cell + 0.5f) / 34;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.act_title)).getText().toString();
    }

    private static String first(MainActivity main) {
        ListView lv = list(main);
        return rows(lv) == 0 ? "" : ((EntryItem) item(lv, 0)).getTitle();
    }

    @Test
    public void lettersListTheirEntriesTypingSearchesAllAndAPullOffersTheBuyPage() {
        MainActivity main = startApp();
        main.findViewById(R.id.tab_az).performClick();
        waitUntil(() -> "Абразия".equals(first(main)));
        assertEquals(6, rows(list(main)));
        // The title carries the current letter.
        assertEquals("简明俄汉地质词典 - А", title(main));

        touchLetter(main, 4); // Г: 14 entries, a page of 10
        waitUntil(() -> "Габбро".equals(first(main)));
        assertEquals(10, rows(list(main)));
        assertEquals("简明俄汉地质词典 - Г", title(main));

        touchLetter(main, 0); // A-Z: every entry
        // A-Z starts again at Абразия but fills a full page of 10 rather than А's 6. Its title
        // drops the letter suffix.
        waitUntil(() -> "Абразия".equals(first(main)) && rows(list(main)) == 10);
        assertEquals("简明俄汉地质词典", title(main));

        touchLetter(main, 4);
        waitUntil(() -> "Габбро".equals(first(main)));
        ((EditText) main.findViewById(R.id.searchText)).setText("порода");
        // The keyword search reaches beyond Г, since the first match begins with В.
        waitUntil(() -> "Вулканическая порода".equals(first(main)));

        pull((PullToRefreshListView) main.findViewById(R.id.pull_list), PULL_FROM_END);
        // Without a purchase, pulling up asks to buy. Answering yes starts PayActivity, and the
        // list keeps its 10 rows.
        answerDialog(true);
        assertEquals(PayActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(10, rows(list(main)));
    }

    @Test
    public void boughtPullUpAppendsTheLettersNextPage() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.tab_az).performClick();
        waitUntil(() -> "Абразия".equals(first(main)));
        touchLetter(main, 4);
        waitUntil(() -> "Габбро".equals(first(main)) && rows(list(main)) == 10);
        // After the payment, the first pull-up only toasts that the purchase was found and asks
        // for a refresh. The second appends the last 4 of Г's 14 entries.
        buyAndPay();
        PullToRefreshListView lvPull = main.findViewById(R.id.pull_list);
        pull(lvPull, PULL_FROM_END); // records the purchase
        waitUntil(() -> "检查到已购买此产品，请重新刷新页面".equals(toast()));
        pull(lvPull, PULL_FROM_END);
        waitUntil(() -> rows(list(main)) == 14);
        // Горст is Г's 11th entry, the first one on page 2.
        assertEquals("Горст", ((EntryItem) item(list(main), 10)).getTitle());
    }
}
