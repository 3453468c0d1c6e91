package com.pelvavel.gdictionary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.pay.PayActivity;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import webapi.StubApiServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stub web API server on this machine (the manifest's
 * WebApiRoot), with helpers to wait for its background work and act as a user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubApiServer.start(8335);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts the launcher as a user does and waits until the search tab lists its first page. */
    protected MainActivity startApp() {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> rows(list(main)) > 0);
        return main;
    }

    protected static <T extends Activity> T open(ActivityController<T> controller) {
        return controller.setup().get();
    }

    /** Runs the main looper while background threads finish, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("condition not reached in time");
    }

    /** Lets background work that should change nothing run to its end. */
    protected static void settle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The list inside the pull_list of the activity (or the view given). */
    protected static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.pull_list)).getRefreshableView();
    }

    protected static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.pull_list)).getRefreshableView();
    }

    /** Rows of the list's own adapter, without the pull-to-refresh header and footer. */
    protected static int rows(ListView lv) {
        ListAdapter a = lv.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        return a == null ? 0 : a.getCount();
    }

    protected static Object item(ListView lv, int row) {
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getItem(row);
    }

    /** Taps a row: the list's positions count the pull-to-refresh header first. */
    protected static void tapRow(ListView lv, int row) {
        lv.performItemClick(null, row + 1, row + 1);
    }

    protected static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the positive (or negative) button of the latest CustomDialog. */
    protected static void answerDialog(boolean positive) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(positive ? R.id.dlg_positive : R.id.dlg_negative).performClick();
    }

    /** Opens the user tab and returns its menu list. */
    protected static ListView userMenu(MainActivity main) {
        main.findViewById(R.id.tab_user).performClick();
        ShadowLooper.idleMainLooper();
        return (ListView) main.findViewById(R.id.listview);
    }

    /** Forgets the toasts shown so far, runs the action and waits until it shows the given toast. */
    protected static void expectToast(String text, Runnable action) {
        ShadowToast.reset();
        action.run();
        waitUntil(() -> ShadowToast.showedToast(text));
    }

    /** Opens the purchase page from the user menu (row 5, 购买此产品). */
    protected static PayActivity openPayPage(MainActivity main) {
        userMenu(main).performItemClick(null, 5, 5);
        return Robolectric.buildActivity(PayActivity.class, nextStarted(main)).setup().get();
    }

    /** Taps the buy button and returns the new order id it saved in <data root>/order/GeoRCDict/id.dat. */
    protected static String clickBuy(PayActivity pay) throws Exception {
        File idFile = new File(SysUtils.getDataRoot() + "/order/GeoRCDict/id.dat");
        String before = idFile.exists() ? new String(Files.readAllBytes(idFile.toPath()), "utf-8") : "";
        expectToast("订单已创建，请完成支付", () -> pay.findViewById(R.id.btnBuy).performClick());
        String id = new String(Files.readAllBytes(idFile.toPath()), "utf-8");
        if (id.equals(before)) {
            fail("no new order id saved");
        }
        return id;
    }

    /** The test's own billing call marks the order paid; the offline row's purchase check then finds it. */
    protected static void payAndCheck(MainActivity main, String orderId) {
        server.markPaid(orderId);
        ListView menu = userMenu(main);
        expectToast("检查到已购买此产品，请重新刷新页面", () -> menu.performItemClick(null, 3, 3));
    }

    /**
     * Pulls the list as a drag does (PULL_FROM_START = down, PULL_FROM_END = up), only in a direction its mode allows:
     * sets the drag's mCurrentMode (reflection), enters the refreshing state and calls the screen's mOnRefreshListener.
     */
    @SuppressWarnings("unchecked")
    protected static void pull(PullToRefreshListView lv, PullToRefreshBase.Mode direction) {
        assertTrue("this pull is off", lv.getMode() == direction || lv.getMode() == PullToRefreshBase.Mode.BOTH);
        try {
            Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
            mode.setAccessible(true);
            mode.set(lv, direction);
            Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
            listener.setAccessible(true);
            lv.setRefreshing(false);
            ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(lv)).onRefresh(lv);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A pull-up while the server is down: it adds nothing. The server is started again, and the test's own billing
     * call marks the saved order paid there once more.
     */
    protected static void pullUpWhileServerIsDown(PullToRefreshListView lv) throws Exception {
        server.stop();
        try {
            pull(lv, PullToRefreshBase.Mode.PULL_FROM_END);
            waitUntil(() -> !lv.isRefreshing());
        } finally {
            server = StubApiServer.start(8335);
        }
        server.markPaid(new String(Files.readAllBytes(new File(SysUtils.getDataRoot() + "/order/GeoRCDict/id.dat").toPath()), "utf-8"));
    }

    /** Buys as a user does (PayActivity's buy button saves the order id), then the billing stand-in marks it paid. */
    protected static void buyAndPay() throws Exception {
        server.markPaid(clickBuy(open(Robolectric.buildActivity(PayActivity.class))));
    }
}
