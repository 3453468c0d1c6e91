/*
 * Drives the offline-package screen against the stub server on port 8335. After a purchase is paid
 * and checked, the first test downloads RC.db and compares it byte for byte with what the server
 * serves. It then turns the use-offline switch on, redownloads, deletes and finally searches,
 * which now goes back to the server. The shared server field is stopped to force failures and
 * restarted in finally blocks, so later steps and tests still find a server on 8335. A second test
 * builds Offline2Activity directly and checks its failure and nothing-to-delete messages.
 */
package com.pelvavel.gdictionary;

import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.Offline2Activity;
import com.pelvavel.gdictionary.activities.OfflineActivity;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import webapi.StubApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The offline data screen, opened from the user menu once the purchase check passes. */
public class OfflineTest extends AppTestBase {

    /**
     * Row 3 of the user menu is the offline entry. The intent it started is fed to a freshly built
     * OfflineActivity, so each call gives a new screen that reads the saved state again.
     */
    private static OfflineActivity openOffline(MainActivity main) {
        userMenu(main).performItemClick(null, 3, 3);
        return Robolectric.buildActivity(OfflineActivity.class, nextStarted(main)).setup().get();
    }

    @Test
    public void downloadToggleRedownloadAndDeleteTheOfflinePackage() throws Exception {
        MainActivity main = startApp();
        // The offline row opens nothing until a paid order has been checked, as PurchaseTest
        // shows, so the purchase has to come before openOffline.
        payAndCheck(main, clickBuy(openPayPage(main)));
        OfflineActivity off = openOffline(main);
        File db = new File(SysUtils.getDataRoot() + "/db/RC.db");
        // The package must be absent here, because the later absent and present checks on this
        // path depend on that starting point.
        assertFalse(db.exists());

        // a failed download says so and leaves no file to be taken for the dictionary
        server.stop();
        try {
            expectToast("下载失败", () -> off.findViewById(R.id.btnDownload).performClick());
        } finally {
            server = StubApiServer.start(8335);
        }
        assertFalse(db.exists());

        expectToast("成功下载", () -> off.findViewById(R.id.btnDownload).performClick());
        // A finished download shows 100 on the bar and 100.00% as text, and it leaves the download
        // button disabled.
        assertEquals(100, ((ProgressBar) off.findViewById(R.id.pbDownload)).getProgress());
        assertEquals("100.00%", ((TextView) off.findViewById(R.id.msg)).getText().toString());
        assertFalse(off.findViewById(R.id.btnDownload).isEnabled());
        byte[] served;
        // The same file is fetched straight from the stub server so that the saved copy can be
        // compared byte for byte.
        try (InputStream in = new URL("http://127.0.0.1:8335/Dictionary/Offline/RC.db").openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(db.toPath()));
        // getDBFile names the very path the download wrote to, so the app's lookups find this
        // file.
        assertEquals(db.getPath(), GDictInfo.getDBFile("RC"));

        // the switch: hasDBFile needs "use offline" on and that dictionary's own file
        assertFalse(GDictInfo.hasDBFile(off, "RC"));
        ((CheckBox) off.findViewById(R.id.useOffline)).setChecked(true);
        // The switch is persisted as the text true in the app's private file useoffline, read back
        // here as UTF-8.
        assertEquals("true", new String(Files.readAllBytes(off.getFileStreamPath("useoffline").toPath()), "utf-8"));
        assertTrue(GDictInfo.hasDBFile(off, "RC"));
        // ES_Basic has no downloaded file, so the switch alone does not make hasDBFile true.
        assertFalse(GDictInfo.hasDBFile(off, GDictInfo.ES_Basic));

        // A new screen reads the saved switch back, and because the file is present it offers a
        // redownload instead of a download.
        OfflineActivity again = openOffline(main);
        assertTrue(((CheckBox) again.findViewById(R.id.useOffline)).isChecked());
        assertEquals("重新下载离线包", ((TextView) again.findViewById(R.id.btnDownload)).getText().toString());
        again.findViewById(R.id.btnDownload).performClick();
        // The redownload asks for confirmation first. Answering yes runs it in a progress dialog
        // that ends at 100 and rewrites identical bytes.
        expectToast("成功下载", () -> answerDialog(true));
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertArrayEquals(served, Files.readAllBytes(db.toPath()));

        // Delete also asks first. After a yes, the file is gone and hasDBFile turns false even
        // though the switch is still on.
        again.findViewById(R.id.btnCleanDownload).performClick();
        expectToast("已删除", () -> answerDialog(true));
        assertFalse(db.exists());
        assertFalse(GDictInfo.hasDBFile(again, "RC"));
        // A second delete finds no file and reports that at once, without a dialog.
        expectToast("无离线包删除", () -> again.findViewById(R.id.btnCleanDownload).performClick());
        // "use offline" is still on but the file is gone: search asks the server again
        main.findViewById(R.id.tab_search).performClick();
        // The tab switch is allowed to finish before typing, so that the keyword is searched on
        // the search tab.
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.searchText)).setText("Гранит");
        // With RC.db deleted, this single row for Гранит has to come from the restarted server.
        waitUntil(() -> rows(list(main)) == 1);

        ((CheckBox) again.findViewById(R.id.useOffline)).setChecked(false);
        // Turning the switch off is persisted too, so a freshly opened screen shows it unchecked.
        assertFalse(((CheckBox) openOffline(main).findViewById(R.id.useOffline)).isChecked());
    }

    /**
     * Offline2Activity only opens for the EarthScienceDict app id, so it is built directly here; the
     * stub serves only RC.db, so its download fails and leaves no file.
     */
    @Test
    public void earthScienceScreenReportsAFailedDownloadAndNothingToDelete() {
        startApp();
        Offline2Activity off2 = Robolectric.buildActivity(Offline2Activity.class).setup().get();
        expectToast("下载失败", () -> off2.findViewById(R.id.btnDownloadBasic).performClick());
        assertFalse(new File(SysUtils.getDataRoot() + "/db/ES_Basic.db").exists());
        // Nothing was downloaded, so the clean button reports that there is nothing to delete
        // straight away, with no confirmation dialog.
        expectToast("无离线包删除", () -> off2.findViewById(R.id.btnCleanApplication).performClick());
    }
}
