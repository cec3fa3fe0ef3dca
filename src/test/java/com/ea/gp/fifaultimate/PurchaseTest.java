/*
 * Robolectric tests of in-app purchases driven through the CordovaNimble plugin. Results are
 * checked by parsing the JavaScript calls (onMTXCatalog, onMTXTransaction, onMTXItemGranted,
 * onMTXError) that the native side evaluates. payWithTestBilling installs a NimbleMTX billing stub
 * that answers each purchase with receipt data and a signature, and tearDown puts back a stub that
 * returns null. buy runs setupMTX, discards the JavaScript evaluated so far, starts a purchase and
 * returns the single transaction sent. Tests finalize their open transactions before ending,
 * because an open transaction is recovered at the next start, as
 * unfinishedTransactionIsRecoveredAtNextStart shows.
 */
package com.ea.gp.fifaultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyIdManager;
import com.ea.nimble.mtx.NimbleMTX;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Purchases as the web app makes them: CordovaNimble -> MainActivity -> FUTMTX -> Nimble MTX, with
 * the results read from the JavaScript evaluated in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private WebAppDriver app;

    @Before
    public void setUp() {
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        // Reset first, so a paying stub from this test cannot pay for purchases in the next one.
        NimbleMTX.setBilling((item, transactionId) -> null);
        app.destroy();
    }

    /** The argument of each call to the given JS function, e.g. onMTXCatalog("[...]"). */
    static List<String> calls(List<String> js, String function) throws Exception {
        List<String> args = new ArrayList<>();
        for (String line : js) {
            if (line.startsWith(function + "(")) {
                // Strips the function name with its opening parenthesis and the trailing ");",
                // then reads the JSON string literal, undoing its escaping. For example,
                // onMTXError("{\"code\":1001}"); yields {"code":1001}. The cast fails if the
                // argument is not a string literal.
                args.add((String) new JSONTokener(line.substring(function.length() + 1, line.length() - 2)).nextValue());
            }
        }
        return args;
    }

    private void payWithTestBilling() {
        // legacy_pack gets no purchase data and a fixed signature. Any other sku gets an orderId
        // and a signature built from the transaction id, so id 42 gives GPA.42 and sig-42.
        NimbleMTX.setBilling((item, transactionId) -> item.getSku().equals("legacy_pack") ? new String[] {null, "sig"}
                : new String[] {"{\"orderId\":\"GPA." + transactionId + "\"}", "sig-" + transactionId});
    }

    private JSONObject buy(String sku) throws Exception {
        app.exec("CordovaNimble", "setupMTX", "[]");
        // Read and dropped so the next evaluatedJs holds only the purchase's calls.
        app.evaluatedJs();
        assertEquals(List.of("OK OK"), app.exec("CordovaNimble", "startMTXPurchase", "[\"" + sku + "\"]"));
        List<String> transactions = calls(app.evaluatedJs(), "onMTXTransaction");
        // A paid purchase must send exactly one transaction.
        assertEquals(1, transactions.size());
        return new JSONObject(transactions.get(0));
    }

    @Test
    public void setupSendsCatalogWithoutItemsLackingSellId() throws Exception {
        assertEquals(List.of("OK OK"), app.exec("CordovaNimble", "setupMTX", "[]"));

        JSONArray catalog = new JSONArray(calls(app.evaluatedJs(), "onMTXCatalog").get(0));
        // Three items reach JavaScript, because catalog items without a sell id are left out.
        assertEquals(3, catalog.length());
        JSONObject first = catalog.getJSONObject(0);
        // The catalog's sku field carries the sell id, here 5001.
        assertEquals("5001", first.getString("sku"));
        assertEquals("100 FIFA Points", first.getString("title"));
        assertEquals("$0.99", first.getString("priceFormatted"));
        assertEquals("USD", first.getString("currency"));
    }

    @Test
    public void unpaidPurchaseIsFinalizedWithoutGrant() throws Exception {
        app.exec("CordovaNimble", "setupMTX", "[]");
        app.evaluatedJs();

        // Without a paying stub, the purchase sends no transaction, grant or error to JavaScript.
        assertEquals(List.of("OK OK"), app.exec("CordovaNimble", "startMTXPurchase", "[\"fifa_points_100\"]"));
        List<String> js = app.evaluatedJs();
        assertTrue(calls(js, "onMTXTransaction").isEmpty());
        assertTrue(calls(js, "onMTXItemGranted").isEmpty());
        assertTrue(calls(js, "onMTXError").isEmpty());

        // finalized: a new purchase is not held back as pending
        app.exec("CordovaNimble", "startMTXPurchase", "[\"fifa_points_100\"]");
        assertTrue(calls(app.evaluatedJs(), "onMTXError").isEmpty());
    }

    @Test
    public void purchaseErrorsReachJs() throws Exception {
        app.exec("CordovaNimble", "setupMTX", "[]");
        app.exec("CordovaNimble", "startMTXPurchase", "[\"no_such_sku\"]");
        // 1001 is the code this test expects for an unknown sku.
        assertEquals(1001, new JSONObject(calls(app.evaluatedJs(), "onMTXError").get(0)).getInt("code"));

        payWithTestBilling();
        JSONObject transaction = buy("fifa_points_100");
        app.exec("CordovaNimble", "startMTXPurchase", "[\"fifa_points_500\"]");
        // A second purchase while the first transaction waits for its grant is refused with 1002.
        assertEquals(1002, new JSONObject(calls(app.evaluatedJs(), "onMTXError").get(0)).getInt("code"));

        // Finalized without a grant so no open transaction is left behind.
        app.exec("CordovaNimble", "finalizeMTXPurchase", "[false, \"" + transaction.getString("id") + "\", \"CONSUMABLE\"]");
    }

    @Test
    public void paidPurchaseSendsTransaction() throws Exception {
        payWithTestBilling();

        JSONObject transaction = buy("fifa_points_500");

        String id = transaction.getString("id");
        assertEquals("fifa_points_500", transaction.getString("itemSku"));
        // The receipt is the purchase data parsed as JSON, so orderId reads back as GPA. followed
        // by the id.
        assertEquals("GPA." + id, transaction.getJSONObject("receipt").getString("orderId"));
        assertEquals("sig-" + id, transaction.getString("signature"));
        assertEquals("WAITING_FOR_GRANT", transaction.getString("state"));
        assertFalse(transaction.getBoolean("restore"));
        // The price is sent as an integer, 499 for this item.
        assertEquals(499, transaction.getInt("price"));
        assertEquals("USD", transaction.getString("currency"));
        // The timestamp is UTC, to the second, with a Z suffix.
        assertTrue(transaction.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals("5002", transaction.getString("itemSellId"));
        assertEquals("fut-companion-android", transaction.getString("masterSellId"));
        // The device ids and user id match what the Synergy components report.
        assertEquals(SynergyEnvironment.getComponent().getEAHardwareId(), transaction.getString("hwId"));
        assertEquals(SynergyEnvironment.getComponent().getEADeviceId(), transaction.getString("eaDeviceId"));
        assertEquals(SynergyIdManager.getComponent().getSynergyId(), transaction.getString("synergyUid"));
        assertEquals("CONSUMABLE", transaction.getString("mtxItemType"));
        app.exec("CordovaNimble", "finalizeMTXPurchase", "[false, \"" + id + "\", \"CONSUMABLE\"]");
    }

    @Test
    public void missingPurchaseDataAndCurrencyGiveEmptyValues() throws Exception {
        payWithTestBilling();

        JSONObject transaction = buy("legacy_pack");

        // Null purchase data gives an empty receipt object and a missing currency gives an empty
        // string, while the price is still set.
        assertEquals(0, transaction.getJSONObject("receipt").length());
        assertEquals("", transaction.getString("currency"));
        assertEquals(299, transaction.getInt("price"));
        app.exec("CordovaNimble", "finalizeMTXPurchase", "[false, \"" + transaction.getString("id") + "\", \"CONSUMABLE\"]");
    }

    @Test
    public void finalizeGrantsItem() throws Exception {
        payWithTestBilling();
        String id = buy("fifa_points_100").getString("id");

        assertEquals(List.of("OK OK"), app.exec("CordovaNimble", "finalizeMTXPurchase", "[true, \"" + id + "\", \"CONSUMABLE\"]"));

        // Granting sends the item's sku to onMTXItemGranted.
        assertEquals(List.of("fifa_points_100"), calls(app.evaluatedJs(), "onMTXItemGranted"));
    }

    @Test
    public void finalizeWithoutGrantGrantsNothing() throws Exception {
        payWithTestBilling();
        String id = buy("fifa_points_100").getString("id");

        app.exec("CordovaNimble", "finalizeMTXPurchase", "[false, \"" + id + "\", \"CONSUMABLE\"]");
        List<String> js = app.evaluatedJs();

        assertTrue(calls(js, "onMTXItemGranted").isEmpty());
        assertTrue(calls(js, "onMTXError").isEmpty());
        // finalized: granting it now fails
        app.exec("CordovaNimble", "finalizeMTXPurchase", "[true, \"" + id + "\", \"CONSUMABLE\"]");
        // Once finalized, the transaction is gone, so a later grant fails with 1003.
        assertEquals(1003, new JSONObject(calls(app.evaluatedJs(), "onMTXError").get(0)).getInt("code"));
    }

    @Test
    public void failedGrantResumesTransaction() throws Exception {
        payWithTestBilling();
        String id = buy("draft_token").getString("id");

        app.exec("CordovaNimble", "finalizeMTXPurchase", "[true, \"" + id + "\", \"CONSUMABLE\"]");
        List<String> js = app.evaluatedJs();

        // The consumable grant of draft_token fails with 1005, and the same transaction is sent
        // again. Finalizing it as NONCONSUMABLE then grants it.
        assertEquals(1005, new JSONObject(calls(js, "onMTXError").get(0)).getInt("code"));
        assertEquals(id, new JSONObject(calls(js, "onMTXTransaction").get(0)).getString("id"));
        app.exec("CordovaNimble", "finalizeMTXPurchase", "[true, \"" + id + "\", \"NONCONSUMABLE\"]");
        assertEquals(List.of("draft_token"), calls(app.evaluatedJs(), "onMTXItemGranted"));
    }

    @Test
    public void unfinishedTransactionIsRecoveredAtNextStart() throws Exception {
        payWithTestBilling();
        String id = buy("fifa_points_100").getString("id");
        // Destroyed while the transaction still waits for its grant.
        app.destroy();

        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
        app.exec("CordovaNimble", "setupMTX", "[]");
        List<String> js = app.evaluatedJs();

        assertEquals(1, calls(js, "onMTXCatalog").size());
        // setupMTX on the new driver sends the catalog and the still-open transaction.
        assertEquals(id, new JSONObject(calls(js, "onMTXTransaction").get(0)).getString("id"));
        app.exec("CordovaNimble", "finalizeMTXPurchase", "[true, \"" + id + "\", \"CONSUMABLE\"]");
        assertEquals(List.of("fifa_points_100"), calls(app.evaluatedJs(), "onMTXItemGranted"));
    }

    @Test
    public void finalizeErrorCodeIsParsedAndQuotesStripped() throws Exception {
        app.exec("CordovaNimble", "setupMTX", "[]");
        app.exec("CordovaNimble", "finalizeMTXPurchase", "[false, \"gone\", \"CONSUMABLE\"]");

        JSONObject error = new JSONObject(calls(app.evaluatedJs(), "onMTXError").get(0));
        assertEquals(1003, error.getInt("code"));
        // The message names the unknown id without quotes around it.
        assertEquals("No transaction gone", error.getString("message"));
    }

    @Test
    public void wrongArgumentTypesAnswerErrorCallback() {
        // A non-boolean grant flag, an unknown item type or a missing sku fails argument parsing
        // and answers through the error callback.
        assertTrue(app.exec("CordovaNimble", "finalizeMTXPurchase", "[\"yes\", \"id\", \"CONSUMABLE\"]").get(0).startsWith("ERROR"));
        assertTrue(app.exec("CordovaNimble", "finalizeMTXPurchase", "[true, \"id\", \"GOLD\"]").get(0).startsWith("ERROR"));
        assertTrue(app.exec("CordovaNimble", "startMTXPurchase", "[]").get(0).startsWith("ERROR"));
    }

    @Test
    public void destroyUnregistersReceiver() throws Exception {
        app.exec("CordovaNimble", "setupMTX", "[]");
        app.evaluatedJs();
        app.destroy();

        // A catalog broadcast after destroy must not reach the unregistered receiver. idle runs
        // any queued work before the check.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app.activity)
                .sendBroadcast(new Intent(NimbleMTX.NOTIFICATION_REFRESH_CATALOG_FINISHED).putExtra("result", "1"));
        app.idle();

        assertTrue(calls(app.evaluatedJs(), "onMTXCatalog").isEmpty());
        // A new driver, so tearDown has a live one to destroy.
        app = new WebAppDriver(new Intent(Intent.ACTION_MAIN));
    }
}
