/*
 * Drives the game web screen's purchase messages end to end against the local PlatformServer and
 * the StoreService billing store. Each test creates an account, opens the web screen on the
 * server's /game page and sends page messages through the chrome client's alert handler. send()
 * handles the store's buy screen when a sku is given and returns the page callback script. The
 * tests parse that script for the product list or the status field, then check server products and
 * receipts, store ownership and the Adjust and Tapjoy trackers.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.http.GetRequestTask;
import com.solrodex.sgp.http.ProductQueryTask;
import com.tapjoy.Tapjoy;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;
import standin.StoreService;

/** Purchase list, purchase, receipt recovery. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Shared local server from Host.server(); the tests set its products and one-off failures and
     * read the receipts it got.
     */
    private PlatformServer server;
    private Host host;
    /**
     * Set only by openGame(), so send() and js() work only after it.
     */
    private SgpWebviewActivity web;
    private WebView view;

    /**
     * Adjust and Tapjoy are reset because the purchase test expects exactly one Tapjoy purchase
     * and reads Adjust's tracked events.
     */
    @Before
    public void setUp() throws Exception {
        server = Host.server();
        host = new Host(true);
        Adjust.reset();
        Tapjoy.reset();
    }

    @After
    public void tearDown() {
        host.end();
    }

    /** A new account on the server, saved as the app's user. */
    static void user(SgpApplication app, int port) throws Exception {
        // POSTs an empty body to /api/create; the reply's entry object carries the new termId and
        // authCode, stored on the application so later requests run as that user.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/api/create").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new byte[0]);
        }
        JSONObject entry = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("entry");
        app.setTermId(entry.getString("termId"));
        app.setAuthCode(entry.getString("authCode"));
    }

    /**
     * The user must exist before the web screen opens; 300 ms lets the page load before the
     * WebView is looked up and messages are sent.
     */
    private void openGame() throws Exception {
        user((SgpApplication) host.app, server.getPort());
        web = (SgpWebviewActivity) host.start(new Intent(host.app, SgpWebviewActivity.class)
                .putExtra("URL", "http://localhost:" + server.getPort() + "/game"));
        host.run(300);
        view = web.findViewById(AppResources.ViewIds.sgpWebView);
    }

    private String js() {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /**
     * Sends a page message; with a sku, the store's buy screen shows and the test's own purchase
     * answers it (RESULT_OK), or the user backs out of it. Returns the page's callback.
     */
    private String send(String message, String sku, int resultCode) {
        String before = js();
        // The message reaches the app as a JavaScript alert; the JsResult does nothing because no
        // answer is read from it.
        shadowOf(view).getWebChromeClient().onJsAlert(view, view.getUrl(), message, new JsResult(r -> { }));
        if (sku != null) {
            // Waits for the store's buy screen and checks it was started with request code 2.
            assertTrue(host.runUntil(() -> host.buyScreen != null));
            assertEquals(2, host.buyScreen.requestCode);
            if (resultCode == Activity.RESULT_OK) {
                host.answerBuyScreen(resultCode, StoreService.completePurchase(sku));
            } else {
                host.back();
            }
        }
        // Returns once a new script has gone to the page, which is this message's callback.
        assertTrue(host.runUntil(() -> js() != before));
        return js();
    }

    /**
     * Second comma-separated field, e.g. $solmare.nativeUtils.execPurchaseCb("coin100","100", ...)
     * gives "100" with its quotes.
     */
    private static String status(String script) {
        return script.split(",")[1];
    }

    @Test
    public void purchaseListJoinsServerPagesWithStoreDetails() throws Exception {
        openGame();
        for (int i = 0; i < 20; i++) {
            server.addProduct("p" + i, "100", "10", "0");
            StoreService.addProduct("p" + i, "P" + i, "¥100");
        }
        String script;
        try {
            script = send("get_purchaseList", null, 0);
        } finally {
            // Runs even if send fails, so later steps see only the default coin100, coin500 and
            // coin1000 products.
            server.clearProducts();
            server.addProduct("coin100", "120", "100", "0");
            server.addProduct("coin500", "600", "500", "0");
            server.addProduct("coin1000", "1100", "1000", "1");
        }
        String prefix = "$solmare.nativeUtils.getPurchaseListCb('";
        assertTrue(script, script.startsWith(prefix));
        // Cuts the prefix and the closing ') to leave the JSON object keyed by product id.
        JSONObject list = new JSONObject(script.substring(prefix.length(), script.length() - 2));
        // 22 entries: p0 to p19 plus coin100 and coin500; coin1000 is left out.
        assertEquals(22, list.length());
        assertEquals("100 Coins ", list.getJSONObject("coin100").getString("name"));
        assertEquals("¥120", list.getJSONObject("coin100").getString("price"));
        assertTrue(list.has("p19"));
        assertFalse(list.has("coin1000"));

        // A 500 from the product endpoint makes the list callback carry an empty string.
        server.failNext("/payment/get", 500);
        assertEquals("$solmare.nativeUtils.getPurchaseListCb('')", send("get_purchaseList", null, 0));
    }

    @Test
    public void requestTasksReportABadUrlAndSendGetsAsGets() {
        // One-element arrays let the callbacks, which run later, hand their results back to the
        // test.
        int[] status = {0};
        ProductQueryTask query = new ProductQueryTask("no url", "app", null);
        query.setCallback((code, result) -> status[0] = code);
        query.execute();
        assertTrue(host.runUntil(() -> status[0] == -1));
        JSONObject[] page = {null};
        GetRequestTask get = new GetRequestTask(null);
        get.setCallback(result -> page[0] = result);
        // A plain GET to /mypage/ comes back as a JSON object with status 200.
        get.execute("http://localhost:" + server.getPort() + "/mypage/");
        assertTrue(host.runUntil(() -> page[0] != null));
        assertEquals(200, page[0].optInt("status"));
    }

    @Test
    public void withoutStoreTheListIsEmptyAndPurchaseGets900() throws Exception {
        // Without a resolve info for the billing bind intent the app has no store service to bind
        // to.
        shadowOf(host.app.getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                "com.android.vending");
        openGame();
        assertEquals("$solmare.nativeUtils.getPurchaseListCb('')", send("get_purchaseList", null, 0));
        assertEquals("\"900\"", status(send("execPurchase:coin100", null, 0)));
    }

    @Test
    public void purchaseSendsReceiptConsumesAndAnswersThePage() throws Exception {
        openGame();
        // The list is loaded first; receipts already on the server are counted so the new one is
        // found at index sent.
        send("get_purchaseList", null, 0);
        int sent = server.getReceipts().size();

        String script = send("execPurchase:coin100", "coin100", Activity.RESULT_OK);
        // The callback carries the product id, the coin count and the server's reply as a quoted
        // JavaScript string.
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"coin100\",\"100\", "
                + JSONObject.quote("{\"productId\":\"coin100\",\"coin\":\"100\"}") + ");", script);
        List<String> receipts = server.getReceipts();
        assertEquals(sent + 1, receipts.size());
        JSONObject receipt = new JSONObject(receipts.get(sent));
        assertEquals("120", receipt.getString("currency_price"));
        assertEquals("%C2%A5", receipt.getString("currency_unit"));
        assertEquals("coin100", receipt.getString("product_id"));
        assertEquals("coin100", receipt.getJSONObject("signature_items").getString("productId"));
        // The bought item was consumed, so the store owns nothing.
        assertTrue(StoreService.getOwnedSkus().isEmpty());
        AdjustEvent event = Adjust.getTrackedEvents().stream()
                .filter(e -> "purchase1".equals(e.getEventToken())).findFirst().orElseThrow();
        assertEquals(120.0, event.getRevenue(), 0);
        assertEquals(List.of("coin100 JPY 120.0"), Tapjoy.getTrackedPurchases());

        // When the server rejects the receipt with 430 the page gets status 902.
        server.failNext("/shop/api/purchase", 430);
        assertEquals("\"902\"", status(send("execPurchase:coin500", "coin500", Activity.RESULT_OK)));

        // Backing out of the buy screen still gives status 200.
        assertEquals("\"200\"", status(send("execPurchase:coin100", "coin100", Activity.RESULT_CANCELED)));

        // already owned: the store answers 7, the pending purchase is resent and consumed
        StoreService.completePurchase("coin100");
        sent = server.getReceipts().size();
        // No buy screen is expected here (sku null); consuming ends later, so the test waits for
        // the owned list to empty before counting the one extra receipt.
        assertEquals("\"200\"", status(send("execPurchase:coin100", null, 0)));
        assertTrue(host.runUntil(() -> StoreService.getOwnedSkus().isEmpty()));
        assertEquals(sent + 1, server.getReceipts().size());
    }

    @Test
    public void pendingPurchasesAreResentOnTopScreenAndMypage() throws Exception {
        user((SgpApplication) host.app, server.getPort());
        StoreService.completePurchase("coin500");
        int sent = server.getReceipts().size();
        // Opening the top screen alone resends the pending coin500 receipt and consumes the item.
        host.start(new Intent(host.app, SgpTopActivity.class));
        assertTrue(host.runUntil(() -> StoreService.getOwnedSkus().isEmpty()));
        assertEquals(sent + 1, server.getReceipts().size());
        assertTrue(server.getReceipts().get(sent).contains("\"product_id\":\"coin500\""));

        // the web screen resends on a mypage only
        StoreService.completePurchase("coin100");
        host.start(new Intent(host.app, SgpWebviewActivity.class).putExtra("URL", "http://localhost:" + server.getPort() + "/game"));
        host.run(300);
        // After the /game page has loaded, coin100 is still owned and no receipt went out.
        assertEquals(List.of("coin100"), StoreService.getOwnedSkus());
        host.start(new Intent(host.app, SgpWebviewActivity.class).putExtra("URL", "http://localhost:" + server.getPort() + "/mypage/"));
        // Opening /mypage/ resends and consumes it, making two receipts in this test.
        assertTrue(host.runUntil(() -> StoreService.getOwnedSkus().isEmpty()));
        assertEquals(sent + 2, server.getReceipts().size());
    }
}
