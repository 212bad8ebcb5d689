/*
 * Drives the vouchers dialog in Robolectric, using BookingJobTest's static helpers to log in, set
 * a route and read the quoted amount. Each test opens the dialog from the popup of the first menu
 * button. After each action it checks the amount, the last price request, the toasts, the stored
 * vouchers and AccountManager's active voucher. The add and choose helpers act on the dialog's
 * views and call settle() before any assertion runs. AccountManager and DefaultsManager keep state
 * between tests, so logOut runs after each one.
 */
package driver.insoftdev.androidpassenger;

import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.Voucher;

import static driver.insoftdev.androidpassenger.BookingJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Managing vouchers from the main menu while a journey is priced: each change prices the journey again. */
@RunWith(RobolectricTestRunner.class)
public class VoucherJobTest {

    @Test
    public void addSetActiveRemoveAndReactivateVouchers() throws Exception {
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        // The price with no voucher; later checks are relative to it. With full = 20.00, WELCOME5
        // expects 15.00 and TOTAL10 expects 18.00.
        double full = amount(menu);
        menu.menuButtons.get(0).performClick();
        pickFromPopup("Vouchers");
        DialogFragment vouchers = waitForFragment(menu, "dialog");
        View dialog = vouchers.getView();

        add(dialog, "WELCOME5");
        assertTrue(toasts(), toasts().contains("Voucher added"));
        assertEquals(full - 5, amount(menu), 0.001);
        // Checks that the code went into the body of the latest price request.
        assertTrue(lastRequest("POST v1/client/price ").contains("\"voucher_code\":\"WELCOME5\""));
        add(dialog, "TOTAL10");
        // The price now follows TOTAL10, the voucher added last, while both rows stay listed.
        assertEquals(full * 0.9, amount(menu), 0.01);
        assertEquals(2, rows(dialog).getCount());

        choose(dialog, "WELCOME5", "Set active");
        assertEquals(full - 5, amount(menu), 0.001);
        assertEquals("WELCOME5", AccountManager.getInstance().getActiveVoucher().code);

        choose(dialog, "WELCOME5", "Remove");
        // Removing the active voucher promotes the one still listed.
        assertEquals("the other voucher takes its place", "TOTAL10", AccountManager.getInstance().getActiveVoucher().code);
        assertEquals(full * 0.9, amount(menu), 0.01);
        assertEquals(1, rows(dialog).getCount());

        ((RadioButton) dialog.findViewById(R.id.inactiveButton)).setChecked(true);
        // Run on the inactive tab; the removed voucher then leaves that list, so it is left empty.
        choose(dialog, "WELCOME5", "Reactivate");
        assertEquals(0, rows(dialog).getCount());
        ((RadioButton) dialog.findViewById(R.id.activeButton)).setChecked(true);
        assertEquals(2, rows(dialog).getCount());
        // After reactivation every stored voucher has status "1". The code is the failure message.
        for (Voucher kept : DefaultsManager.getVouchers()) assertEquals(kept.code, "1", kept.status);
        // Reactivating does not take the active place from TOTAL10.
        assertEquals("TOTAL10", AccountManager.getInstance().getActiveVoucher().code);

        // Closed, the dialog no longer reloads its list when the vouchers change.
        ListAdapter shown = rows(dialog).getAdapter();
        vouchers.dismiss();
        settle();
        // Posted by hand, with no change made to the stored vouchers.
        NotificationCenter.postNotification(NotificationCenter.CSVouchersUpdated);
        settle();
        assertSame(shown, rows(dialog).getAdapter());

        // With none active, the first valid voucher is made the active one.
        ArrayList<Voucher> stored = DefaultsManager.getVouchers();
        for (Voucher kept : stored) kept.active_local = 0;
        DefaultsManager.setVouchers(stored);
        // Every stored voucher has status "1" here, so index 0 is the expected pick.
        AccountManager.getInstance().checkActiveVoucher();
        assertEquals(stored.get(0).code, AccountManager.getInstance().getActiveVoucher().code);
    }

    @Test
    public void voucherAddedBeforeAnyAddress() throws Exception {
        MenuActivity menu = login();
        menu.menuButtons.get(0).performClick();
        pickFromPopup("Vouchers");
        // No route has been set, so only the toast and the active voucher are checked.
        add(waitForFragment(menu, "dialog").getView(), "WELCOME5");
        assertTrue(toasts(), toasts().contains("Voucher added"));
        assertEquals("WELCOME5", AccountManager.getInstance().getActiveVoucher().code);
    }

    @After
    public void logOut() throws Exception {
        // VoucherJobTest does not extend BookingJobTest, so its logout runs through a fresh
        // instance.
        new BookingJobTest().logOut();
    }

    /** Taps Add, types the code and presses Enter. */
    static void add(View dialog, String code) {
        dialog.findViewById(R.id.addButton).performClick();
        EditText field = dialog.findViewById(R.id.addVoucherEditText);
        field.setText(code);
        // Only a key-down Enter is sent, with no key-up. This is what submits the typed code.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        settle();
    }

    /**
     * The same ListView serves both radio tabs, and its count follows the checked tab.
     */
    static ListView rows(View dialog) {
        return dialog.findViewById(R.id.listViewVouchers);
    }

    /** Taps the voucher's row and picks the option. */
    static void choose(View dialog, String code, String option) {
        ListView list = rows(dialog);
        // Searches the adapter rather than the visible children, so a row scrolled off screen is
        // still found. getView builds a row view to pass along.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Voucher) list.getAdapter().getItem(i)).code.equals(code)) {
                View row = list.getAdapter().getView(i, null, list);
                // Passes the position as the item id too.
                list.performItemClick(row, i, i);
                pickFromPopup(option);
                settle();
                return;
            }
        }
        // Fails the test when no listed row has the code.
        throw new AssertionError("no voucher " + code);
    }
}
