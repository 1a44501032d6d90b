/*
 * Checks the seller's message list, message screen and push handling against the fake loyalty
 * server: which messages are listed and in what order, read state kept locally and on the server,
 * deletion, in-message links and the feedback dialog, pushes with their notifications, and push
 * token registration. Helpers read the demo seller's server record and local store, and follow
 * taps a link and comes back, keeping the opened intent in a field.
 */
package com.dorlanex.myshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.database.MessageStore;
import com.dorlanex.myshelf.messages.Message;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.server.LoyaltyServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

public class MessagesTest extends AppTestCase {
    /**
     * Intent of the screen the last follow call opened; read for the category extra.
     */
    private Intent opened;

    @Test
    public void theListIsNewestFirstAndAnOpenedMessageIsShownMarkedReadAndReported() throws Exception {
        openDemoSeller();
        // The newest stored message is a read one of a seller since removed from this device.
        MessagePreview old = new MessagePreview();
        old.hash = "old-1";
        old.subject = "Old news";
        old.instanceUid = "gone-seller";
        // The message is stored under gone-seller and marked read, so it is the newest stored
        // message yet belongs to no seller on this device.
        MessageStore.insertMissing(host.app, "gone-seller", new ArrayList<>(Collections.singletonList(old)));
        Message stored = MessageStore.findByHashAndInstance(host.app, "gone-seller", "old-1");
        stored.read = true;
        MessageStore.updateMessage(host.app, stored);

        host.click("contentSellerButtonMessages");
        host.current(MessageActivity.class);
        RecyclerView list = (RecyclerView) host.view("recyclerView");
        // Three rows are the demo seller's own messages; the newer gone-seller message is left
        // out.
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 0 is the server's third message, so the list is newest first.
        host.item("recyclerView", 0);

        assertEquals("How was your purchase?", host.text("messageContentTitle"));
        String html = shadowOf((WebView) host.view("messageContentWebView")).getLastLoadData().data;
        assertTrue(html.contains("Rate your last purchase"));
        final LoyaltyServer.Customer customer = customer();
        final String hash = customer.messages.get(2).hash;
        // The read flag is stored locally as soon as the message opens.
        assertTrue(read(hash));

        // Only after leaving the message and the list does the server show the third message read,
        // while the first stays unread.
        host.back().back();
        assertTrue(customer.messages.get(2).read);
        assertFalse(customer.messages.get(0).read);
    }

    @Test
    public void theMenuDeletesAllOfTheSellersMessagesAfterAConfirmation() throws Exception {
        openDemoSeller().click("contentSellerButtonMessages").menu("action_delete_messages");
        assertNotNull(host.openDialog());

        // button1 is the dialog's positive button, confirming the deletion.
        host.click("button1");

        assertEquals(0, MessageStore.getMessagesByInstance(host.app, "demo-seller").size());
        host.current(SellerActivity.class);
        // The seller home's message previews are emptied too.
        assertEquals(0, ((ViewGroup) host.view("contentSellerLayoutMessages")).getChildCount());
    }

    @Test
    public void linksInAMessageOpenTheirScreensAndTheFeedbackDialogRatesTheReceipt() throws Exception {
        openDemoSeller().click("contentSellerButtonMessages").item("recyclerView", 2);   // Welcome to Demo Market
        // The first receipt is noted before rating, to match it with the feedback's receipt_id.
        String firstReceipt = customer().receipts.keys().next();
        assertEquals(DiscountsActivity.class, follow(0));
        assertEquals(ShopsActivity.class, follow(1));

        host.back().item("recyclerView", 1);   // New milk in stock
        assertEquals(CatalogItemActivity.class, follow(0));
        assertEquals(CatalogActivity.class, follow(1));
        assertEquals("11", opened.getStringExtra("categoryID"));

        host.back().item("recyclerView", 0);   // How was your purchase?
        assertEquals(PurchasesActivity.class, follow(1));
        assertEquals(DiscountActivity.class, follow(2));
        assertEquals(ShopActivity.class, follow(3));

        // Link 0 of this message opens the feedback dialog on the message screen, so follow stays.
        assertEquals(MessageActivity.class, follow(0));
        host.type("feedbackRating", "4").type("feedbackComment", "Fresh milk").click("button1");

        assertEquals(1, customer().feedback.size());
        assertEquals("4", customer().feedback.get(0).getString("feedback"));
        assertEquals("Fresh milk", customer().feedback.get(0).getString("comment"));
        assertEquals(firstReceipt, customer().feedback.get(0).getString("receipt_id"));
    }

    @Test
    public void aPushSyncsTheNewMessageRefreshesTheOpenListAndItsNotificationOpensItsOwnSeller() throws Exception {
        openDemoSeller().click("contentSellerButtonMessages");
        String uid = UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID);

        host.push(server.addMessage(uid, "demo-seller", "Weekend sale"));
        host.push(server.addMessage(uid, "corner-seller", "Maps arrived"));

        // Only the demo-seller push joins this open list: three earlier messages plus Weekend sale
        // make four.
        assertEquals(4, ((RecyclerView) host.view("recyclerView")).getAdapter().getItemCount());
        assertNotNull(MessageStore.findByHashAndInstance(host.app, "demo-seller", customer().messages.get(3).hash));
        Notification notification = host.notifications()[0].getNotification();
        // A notification's title is the subject followed by the seller's name in brackets.
        assertEquals("Weekend sale (Demo Market)", shadowOf(notification).getContentTitle().toString());

        // The second notification, for corner-seller, opens that seller's messages as the only
        // activity.
        host.notification(1);
        assertEquals("corner-seller", host.current(MessageActivity.class).getIntent().getStringExtra("instanceUID"));
        assertEquals(1, host.activities().size());
    }

    @Test
    public void thePushTokenIsRegisteredWithTheSellerAndAgainOnRefresh() throws Exception {
        openDemoSeller();

        final LoyaltyServer.Customer customer = customer();
        assertNotNull(customer.gcmToken);
        assertEquals(customer.gcmToken, SellerServiceStore.getGcmToken(host.app, "demo-seller"));

        String old = customer.gcmToken;
        // A token refresh registers a new token with the server.
        host.token();
        assertNotNull(customer.gcmToken);
        assertFalse(old.equals(customer.gcmToken));
    }

    private LoyaltyServer.Customer customer() {
        String uid = UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID);
        return server.user(uid).customers.get("demo-seller");
    }

    private boolean read(String hash) {
        ArrayList<MessagePreview> messages = MessageStore.getMessagesByInstance(host.app, "demo-seller");
        // A hash not in the store counts as unread.
        for (MessagePreview m : messages) if (m.hash.equals(hash)) return m.read;
        return false;
    }

    /** Taps link n of the open message and gives the screen it opens; back returns to the message. */
    private Class<?> follow(int n) {
        host.link(n);
        Class<?> shown = host.current().getClass();
        opened = host.current().getIntent();
        // A link that opened another screen is left with back; one that stayed on the message is
        // not.
        if (shown != MessageActivity.class) host.back();
        return shown;
    }
}
