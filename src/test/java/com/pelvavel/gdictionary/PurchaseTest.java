/*
 * Checks the purchase path that gates the offline screen: ordering on the pay page, marking the
 * order paid on the stub server, and the value that the check writes into the app's private file
 * ispaied. The second test feeds the check a malformed order id, then an unpaid order, then a paid
 * order that is later replaced by an unpaid one. For each case it follows how the file changes and
 * whether the offline row opens a screen.
 */
package com.pelvavel.gdictionary;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.OfflineActivity;
import com.pelvavel.gdictionary.activities.pay.PayActivity;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SysUtils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The purchase page and ProductCheckUtils.isBuy, which keeps the offline screen closed until bought. */
public class PurchaseTest extends AppTestBase {

    /**
     * This reads the ispaied file as UTF-8. It returns null when the check has never written the
     * file, which is a different case from the empty string written after an unpaid check.
     */
    private static String ispaied(MainActivity main) throws Exception {
        File f = main.getFileStreamPath("ispaied");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "utf-8") : null;
    }

    /** Taps the offline row and returns the screen it opened, or null when the check kept it closed. */
    private static Intent tapOffline(MainActivity main, String expectedToast) {
        ListView menu = userMenu(main);
        // A null toast means the tap is expected to open the screen, so no toast is awaited.
        if (expectedToast == null) {
            menu.performItemClick(null, 3, 3);
        } else {
            expectToast(expectedToast, () -> menu.performItemClick(null, 3, 3));
        }
        settle();
        return nextStarted(main);
    }

    @Test
    public void buyingOnThePayPageAndPayingOpensTheOfflineScreen() throws Exception {
        MainActivity main = startApp();
        assertNull(tapOffline(main, "尚未购买此产品"));
        assertEquals("购买产品后才能下载离线包!", toast());

        PayActivity pay = openPayPage(main);
        assertEquals("简明俄汉地质词典", ((TextView) pay.findViewById(R.id.pay_name)).getText().toString());
        assertEquals("价格：25.0 元", ((TextView) pay.findViewById(R.id.pay_price)).getText().toString());
        // The logo is compared by the drawable resource it was created from, as the Robolectric
        // shadow records it.
        assertEquals(R.drawable.gdictionary_logo_rc,
                shadowOf(((ImageView) pay.findViewById(R.id.pay_logo)).getDrawable()).getCreatedFromResId());
        String orderId = clickBuy(pay);
        // The stub server's AppPay post answers a random UUID with its hyphens removed, which is
        // 32 hex characters.
        assertEquals(32, orderId.length());

        payAndCheck(main, orderId);
        assertEquals("true", ispaied(main));
        // After payment the same row starts OfflineActivity.
        assertEquals(OfflineActivity.class.getName(), tapOffline(main, null).getComponent().getClassName());
    }

    @Test
    public void checkRejectsBadAndUnpaidOrdersAndRevokesALostPurchase() throws Exception {
        MainActivity main = startApp();
        // An order id that no server order matches is written under the data root. The check below
        // refuses the row because of it.
        File idFile = new File(SysUtils.getDataRoot() + "/order/GeoRCDict/id.dat");
        idFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(idFile)) {
            out.write("not-an-order".getBytes("utf-8"));
        }
        assertNull(tapOffline(main, "尚未购买此产品"));

        // an order the billing stand-in reports unpaid
        PayActivity pay = openPayPage(main);
        String paidId = clickBuy(pay);
        assertNull(tapOffline(main, "尚未购买此产品"));
        // An unpaid check writes an empty ispaied, not false and not nothing.
        assertEquals("", ispaied(main));

        payAndCheck(main, paidId);
        // a new unpaid order replaces the paid one: this time the screen opens, the server check revokes it
        clickBuy(pay);
        assertEquals(OfflineActivity.class.getName(),
                tapOffline(main, "检查到此产品尚未购买或已在别处激活。").getComponent().getClassName());
        assertEquals("false", ispaied(main));
        // With false recorded, the next tap is refused again and no screen opens.
        assertNull(tapOffline(main, "尚未购买此产品"));
    }
}
