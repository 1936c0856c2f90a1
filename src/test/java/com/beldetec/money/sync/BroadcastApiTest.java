/*
 * Calls RemoteDataReceiver and CommunicationDataReceiver directly with Intents, the way the system
 * delivers broadcasts, then checks the database tables and the broadcasts sent back. create sends
 * a CALL name with a semicolon-separated DATA string. answers collects the DATA of every broadcast
 * sent with the response action the request named. Switches B90 and I66 are ticked in Settings,
 * and PLATINUM is bought, step by step, so each assertion shows what the receivers do while a
 * condition is still missing.
 */
package com.beldetec.money.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import com.beldetec.money.settings.SettingsTest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Another app creates documents and asks for the balances by broadcast; the
 * receivers are called as the system calls them. Each answers only once its switch is ticked in
 * Settings › Synchronization.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BroadcastApiTest {

    /**
     * Today's date in dd.MM.yyyy is the first DATA field of every create call.
     */
    private static final String TODAY = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());

    @Test
    public void createBroadcastsMakeTheirDocumentsWhenTheApiIsOn() {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        String lunch = TODAY + " 10:30;-12.50;USD;Food:Lunch;Cash;Cafe;Trip;sandwich;Ann";
        // B90 is still off here, so this call should add nothing.
        create("CREATE_TRANSACTION", lunch);
        tick(activity, "B90");
        // below platinum the rows carry the C53 mark, which the document tables refuse
        create("CREATE_TRANSACTION", lunch);
        assertEquals("0", TestHost.value("SELECT COUNT(*) FROM T14"));

        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.PLATINUM, R.id.platinum_price, true);
        create("CREATE_TRANSACTION", lunch);
        // The seventh field is empty, so only the note follows it.
        create("CREATE_DEAL", TODAY + ";300;USD;Loans;Cash;Bob;;borrowed");
        create("CREATE_TRANSFER", TODAY + ";50;USD;Cash;Card;to card");
        create("CREATE_EXCHANGE", TODAY + ";100;USD;Card;Euro card;92;EUR;at the bank");
        // The amount -12.50 is stored unsigned as 12.50, and C74 is 'B'. The category is stored as
        // the child Lunch, whose C19 parent is Food.
        assertEquals("12.50|B|USD|Cash|Food|Lunch|Cafe|Trip|Ann|sandwich|1", TestHost.value(
                "SELECT t.L10||'|'||t.C74||'|'||v.C2||'|'||a.C8||'|'||f.C8||'|'||c.C8||'|'||p.C8||'|'||j.C8||'|'||m.C8"
                        + "||'|'||t.L23||'|'||t.L22 FROM T14 t JOIN T4 v ON v.id = t.C46 JOIN T2 a ON a.id = t.C75"
                        + " JOIN T6 c ON c.id = t.C26 JOIN T6 f ON f.id = c.C19 JOIN T8 p ON p.id = t.C83"
                        + " JOIN T24 j ON j.id = t.C42 JOIN T32 m ON m.id = t.L71"));
        // The deal's positive 300 is stored as 300.00 in T9, with C74 'H'.
        assertEquals("300.00|H|Cash|Loans|Bob|borrowed|1", TestHost.value(
                "SELECT t.L10||'|'||t.C74||'|'||a.C8||'|'||c.C8||'|'||p.C8||'|'||t.L23||'|'||t.L22 FROM T9 t"
                        + " JOIN T2 a ON a.id = t.C75 JOIN T6 c ON c.id = t.C26 JOIN T8 p ON p.id = t.C83"));
        assertEquals("50.00|USD|Cash|Card|1", TestHost.value("SELECT t.L10||'|'||v.C2||'|'||a.C8||'|'||b.C8||'|'||t.L22"
                + " FROM T18 t JOIN T4 v ON v.id = t.C46 JOIN T2 a ON a.id = t.C75 JOIN T2 b ON b.id = t.C80"));
        // The exchange keeps both sides: 100.00 USD leaves Card, and 92.00 is stored in L19 with
        // EUR linked through L1.
        assertEquals("100.00|USD|Card|Euro card|92.00|EUR|1", TestHost.value(
                "SELECT t.L10||'|'||v.C2||'|'||a.C8||'|'||b.C8||'|'||t.L19||'|'||w.C2||'|'||t.L22 FROM T19 t"
                        + " JOIN T4 v ON v.id = t.C46 JOIN T2 a ON a.id = t.C75 JOIN T2 b ON b.id = t.C80"
                        + " JOIN T4 w ON w.id = t.L1"));
    }

    @Test
    public void balanceRequestIsAnsweredWhenTheApiIsOn() {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        // The request names its own response action, and answers filters sent broadcasts by it.
        Intent ask = new Intent().putExtra("REQUEST", "SEND_ME_BALANCE").putExtra("RESPONSE_ACTION", "org.example.BALANCE");
        new CommunicationDataReceiver().onReceive(RuntimeEnvironment.getApplication(), ask);
        assertEquals(0, answers().size());

        tick(activity, "B90");
        new CommunicationDataReceiver().onReceive(RuntimeEnvironment.getApplication(), ask);
        // B90 alone does not enable answers; the balance request needs I66.
        assertEquals(0, answers().size());
        tick(activity, "I66");
        new CommunicationDataReceiver().onReceive(RuntimeEnvironment.getApplication(), ask);
        // With I66 on but no documents yet, the answer's DATA is an empty string.
        assertEquals("", answers().get(0));

        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.PLATINUM, R.id.platinum_price, true);
        create("CREATE_TRANSACTION", TODAY + ";250;USD;Salary;Cash");
        create("CREATE_TRANSACTION", TODAY + ";-12.50;USD;Food;Cash");
        create("CREATE_EXCHANGE", TODAY + ";100;USD;Cash;Euro card;92;EUR");
        new CommunicationDataReceiver().onReceive(RuntimeEnvironment.getApplication(), ask);
        // Index 1 is used because answers returns every reply so far, and the empty one is first.
        // Cash: 250 − 12.50 − 100 = 137.50 USD; Euro card received 92.00 EUR from the exchange.
        assertEquals("Cash;;137.50 USD;;;Euro card;;92.00 EUR", answers().get(1));
    }

    /** Settings › Synchronization: a tap on the switch's row. */
    private static void tick(MainActivity activity, String key) {
        SettingsTest.tap(SettingsTest.openHeader(SettingsTest.openSettings(activity), "Synchronization"), key);
        // The tap must leave the preference true, so tapping a switch that is already on would
        // fail here.
        assertTrue(BaseActivity.getDefaultPrefs().getBoolean(key, false));
    }

    private static void create(String call, String data) {
        new RemoteDataReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("CALL", call).putExtra("DATA", data));
        // Idling lets work posted to the main looper finish before the next call or assertion.
        TestHost.idle();
    }

    /** The DATA of each answer broadcast so far. */
    private static List<String> answers() {
        List<String> data = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("org.example.BALANCE".equals(sent.getAction())) {
                data.add(sent.getStringExtra("DATA"));
            }
        }
        return data;
    }
}
