package com.dorlanex.myshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.database.MessageStore;
import com.dorlanex.myshelf.gcm.PushListenerService;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.server.LoyaltyServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

public class MessagesTest extends AppTestCase {
    private android.content.Intent opened;

    @Test
    public void theListIsNewestFirstAndAnOpenedMessageIsShownMarkedReadAndReported() throws Exception {
        openDemoSeller().click("contentSellerButtonMessages");
        host.current(MessageActivity.class);
        RecyclerView list = (RecyclerView) host.view("recyclerView");
        assertEquals(3, list.getAdapter().getItemCount());

        host.item("recyclerView", 0);

        assertEquals("How was your purchase?", host.text("messageContentTitle"));
        String html = shadowOf((WebView) host.view("messageContentWebView")).getLastLoadData().data;
        assertTrue(html.contains("Rate your last purchase"));
        final LoyaltyServer.Customer customer = customer();
        final String hash = customer.messages.get(2).hash;
        assertTrue(read(hash));

        host.back().back();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return customer.messages.get(2).read;
            }
        });
        assertFalse(customer.messages.get(0).read);
    }

    @Test
    public void readMessagesOfASellerNoLongerOnThisDeviceDoNotStopTheOthersBeingReported() throws Exception {
        openDemoSeller();
        // The newest stored message is a read one of a seller since removed from this device.
        MessagePreview old = new MessagePreview();
        old.hash = "old-1";
        old.subject = "Old news";
        old.instanceUid = "gone-seller";
        MessageStore.insertMissing(host.app, "gone-seller", new ArrayList<>(Collections.singletonList(old)));
        com.dorlanex.myshelf.messages.Message stored = MessageStore.findByHashAndInstance(host.app, "gone-seller", "old-1");
        stored.read = true;
        MessageStore.updateMessage(host.app, stored);

        host.click("contentSellerButtonMessages").item("recyclerView", 0).back().back();

        final LoyaltyServer.Customer customer = customer();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return customer.messages.get(2).read;
            }
        });
    }

    @Test
    public void theMenuDeletesAllOfTheSellersMessagesAfterAConfirmation() throws Exception {
        openDemoSeller().click("contentSellerButtonMessages").menu("action_delete_messages");
        assertNotNull(host.openDialog());

        host.click("button1");

        assertEquals(0, MessageStore.getMessagesByInstance(host.app, "demo-seller").size());
        host.current(SellerActivity.class);
        assertEquals(0, ((android.view.ViewGroup) host.view("contentSellerLayoutMessages")).getChildCount());
    }

    @Test
    public void linksInAMessageOpenTheirScreensAndTheFeedbackDialogRatesTheReceipt() throws Exception {
        openDemoSeller().click("contentSellerButtonMessages").item("recyclerView", 0);
        String firstReceipt = customer().receipts.keys().next();

        assertEquals(CatalogActivity.class, follow("kuapp:module=catalog&option1=show_category&id=11"));
        assertEquals("11", opened.getStringExtra("categoryID"));
        assertEquals(CatalogItemActivity.class, follow("kuapp:module=catalog&id=503"));
        assertEquals(PurchasesActivity.class, follow("kuapp:module=receipts&option1=show_all"));
        assertEquals(DiscountsActivity.class, follow("kuapp:module=discounts&option1=show_all"));
        assertEquals(DiscountActivity.class, follow("kuapp:module=discounts&id=a1"));
        assertEquals(ShopsActivity.class, follow("kuapp:module=shops&option1=show_all"));
        assertEquals(ShopActivity.class, follow("kuapp:module=shops&id=w1"));

        assertEquals(MessageActivity.class, follow("kuapp:module=receipts&option1=feedback&id=" + firstReceipt));
        host.type("feedbackRating", "4").type("feedbackComment", "Fresh milk").click("button1");

        assertEquals(1, customer().feedback.size());
        assertEquals("4", customer().feedback.get(0).getString("feedback"));
        assertEquals("Fresh milk", customer().feedback.get(0).getString("comment"));
        assertEquals(firstReceipt, customer().feedback.get(0).getString("receipt_id"));
    }

    @Test
    public void aPushSyncsTheNewMessagePostsANotificationAndRefreshesTheOpenList() throws Exception {
        openDemoSeller().click("contentSellerButtonMessages");
        String uid = UserInfoStore.getLoyaltyInfo(host.app, UserInfoStore.LoyaltyField.USER_ID);
        String hash = server.addMessage(uid, "demo-seller", "Weekend sale");
        Bundle data = new Bundle();
        data.putString("title", "Weekend sale");
        data.putString("message", "Everything -20%");
        data.putString("instance_uid", "demo-seller");
        data.putString("type", "message");

        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("push", data);
        host.settle();

        assertEquals(4, ((RecyclerView) host.view("recyclerView")).getAdapter().getItemCount());
        assertNotNull(MessageStore.findByHashAndInstance(host.app, "demo-seller", hash));
        Notification notification = host.notifications()[0].getNotification();
        assertEquals("Weekend sale (Demo Market)", shadowOf(notification).getContentTitle().toString());

        host.notification(0);
        host.current(MessageActivity.class);
        assertEquals(1, host.activities().size());
    }

    @Test
    public void thePushTokenIsRegisteredWithTheSellerAndAgainOnRefresh() throws Exception {
        openDemoSeller();

        final LoyaltyServer.Customer customer = customer();
        assertNotNull(customer.gcmToken);
        assertEquals(customer.gcmToken, SellerServiceStore.getGcmToken(host.app, "demo-seller"));

        String old = customer.gcmToken;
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
        for (MessagePreview m : messages) if (m.hash.equals(hash)) return m.read;
        return false;
    }

    /** Taps a link in the open message and gives the screen it opens; back returns to the message. */
    private Class<?> follow(String link) {
        WebView web = (WebView) host.view("messageContentWebView");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        host.settle();
        Class<?> shown = host.current().getClass();
        opened = host.current().getIntent();
        if (shown != MessageActivity.class) host.back();
        return shown;
    }
}
