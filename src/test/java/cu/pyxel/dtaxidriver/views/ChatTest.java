/*
 * Robolectric tests of the driver's chat with clients, signed in as maria against a test backend
 * and an MQTT broker. setUp starts both servers, signs maria in, waits until her demands are
 * synchronised, then registers the app's services and device sounds. The helpers open a chat and
 * wait for its adapter, lay a list out at 480x800 so it has child rows, and read a row's text, its
 * alignment and its unread mark. clientLine builds the JSON that a client's message arrives as,
 * and tests publish it on maria's topic chat/drv-2. The tests cover the history, sending, live
 * lines, unread marks and badge, and screens closed before their answers or service connections
 * arrive.
 */
package cu.pyxel.dtaxidriver.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;
import com.google.gson.Gson;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.TestEnvironment.Answer;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.views.chat.ChatMessage;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Chat with the client, as maria (drv-2): the history, sending, the client's lines pushed over
 * the broker, and the unread marks outside the chat screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private BackendServer backend;
    private DtaxiDriver app;
    private ActionsCenter actions;
    /**
     * Services registered in setUp, keyed by class; awaitMqttConnected needs them to wait for the
     * broker connection.
     */
    private Map<Class<?>, Service> services;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        TestEnvironment.startBroker();
        app = TestEnvironment.prepareApp();
        actions = TestEnvironment.signIn(app, "maria", "maria123");
        Answer sync = new Answer();
        // The demands are synchronised before any screen opens, and sync.await blocks until that
        // answer arrives.
        actions.synchronizeDemands(app, "maria", sync, 0);
        sync.await();
        services = TestEnvironment.registerAppServices(app);
        TestEnvironment.installDeviceSounds(app);
    }

    @After
    public void tearDown() {
        // The app's services are stopped before the backend they talk to.
        TestEnvironment.stopAppServices();
        backend.stop();
    }

    /**
     * Returns only once the chat's list has an adapter, because before that there are no rows to
     * read.
     */
    private ChatActivity openChat(String demandId) {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra(ChatActivity.DEMAND_ID_PARAM, demandId)).setup().get();
        TestEnvironment.await(() -> rows(chat).getAdapter() != null);
        return chat;
    }

    private static RecyclerView rows(ChatActivity chat) {
        return chat.findViewById(R.id.recycler_view_chat);
    }

    /** The chat's rows as laid out on a 480x800 screen. */
    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView creates no child views until it is measured and laid out, so
        // getChildCount and getChildAt only reflect the rows after this.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A row counts as on the right only when the relative horizontal bits of its gravity equal
     * END; START or any other value counts as the left. The driver's own lines are the ones
     * expected on the right.
     */
    private static boolean onTheRight(View row) {
        return (((LinearLayout) row).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
    }

    /**
     * Built by string concatenation, so message must not contain quotes or backslashes; the date
     * is the current time in milliseconds, written as a string.
     */
    private static String clientLine(String demandId, String message) {
        return "{\"messageOwner\":\"CLIENT\",\"message\":\"" + message + "\",\"demandId\":\"" + demandId
                + "\",\"date\":\"" + System.currentTimeMillis() + "\"}";
    }

    @Test
    public void historyShown() {
        RecyclerView list = laidOut(rows(openChat("d2-accepted")));

        // d2-accepted starts with two lines: the client's question on the left and the driver's
        // answer on the right, each with a date containing " de ".
        assertEquals(2, list.getChildCount());
        assertEquals("¿Acepta pago en CUP?", text(list.getChildAt(0), R.id.message));
        assertFalse(onTheRight(list.getChildAt(0)));
        assertEquals("Sí, sin problema.", text(list.getChildAt(1), R.id.message));
        assertTrue(onTheRight(list.getChildAt(1)));
        assertTrue(text(list.getChildAt(0), R.id.date).contains(" de "));
        assertTrue(text(list.getChildAt(1), R.id.date).contains(" de "));
    }

    @Test
    public void aSentLineIsTrimmedStoredOnTheServerPushedToTheClientAndShown() throws Exception {
        // A CopyOnWriteArrayList, because the MQTT callback adds to it from the client's thread
        // while the test thread reads it.
        List<ChatMessage> toClient = new CopyOnWriteArrayList<>();
        // A separate MQTT client stands in for the client, listening on chat/cli-4 for what the
        // driver sends.
        MqttClient client = new MqttClient("tcp://localhost:1883", "test-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect();
        client.subscribe("chat/cli-4", (topic, message) -> {
            // An empty payload carries no message, so it is skipped.
            if (message.getPayload().length > 0)
                toClient.add(new Gson().fromJson(new String(message.getPayload(), StandardCharsets.UTF_8), ChatMessage.class));
        });
        ChatActivity chat = openChat("d2-accepted");
        TestEnvironment.awaitMqttConnected(app, services);
        EditText input = chat.findViewById(R.id.edit_text_message);

        // A line of only spaces is sent first; the later wait for exactly 3 items (2 from history
        // plus 1) shows it added nothing.
        input.setText("   ");
        chat.findViewById(R.id.button_send_message).performClick();
        input.setText("  Llego en cinco minutos  ");
        chat.findViewById(R.id.button_send_message).performClick();
        TestEnvironment.await(() -> rows(chat).getAdapter().getItemCount() == 3);

        List<Store.ChatLine> stored = backend.store().chatLines("d2-accepted");
        // The server now holds 3 lines, and the third is the driver's line with its surrounding
        // spaces trimmed.
        assertEquals(3, stored.size());
        assertEquals("DRIVER", stored.get(2).owner);
        assertEquals("Llego en cinco minutos", stored.get(2).message);
        View last = laidOut(rows(chat)).getChildAt(2);
        assertEquals("Llego en cinco minutos", text(last, R.id.message));
        // A line just sent shows "Ahora" as its date instead of a date containing " de ".
        assertEquals("Ahora", text(last, R.id.date));
        assertTrue(onTheRight(last));
        assertEquals("", input.getText().toString());

        TestEnvironment.await(() -> toClient.stream().anyMatch(m -> "Llego en cinco minutos".equals(m.getMessage())));
        ChatMessage pushed = toClient.stream().filter(m -> "Llego en cinco minutos".equals(m.getMessage())).findFirst().get();
        assertEquals("DRIVER", pushed.getMessageOwner());
        assertEquals("d2-accepted", pushed.getDemandId());
        // An empty retained message with QoS 1 clears whatever the broker keeps for chat/cli-4, so
        // a later subscriber is not handed this line.
        client.publish("chat/cli-4", new byte[0], 1, true);
        client.disconnect();
        client.close();
    }

    @Test
    public void aClientsLineFromTheBrokerIsShownLiveOnlyInItsDemandsChat() throws Exception {
        ChatActivity chat = openChat("d2-accepted");
        TestEnvironment.awaitMqttConnected(app, services);

        // The line for d2-started goes first; the count of exactly 3 shows that only the
        // d2-accepted line joins the open chat.
        TestEnvironment.publish("chat/drv-2", clientLine("d2-started", "Esto es de otro viaje"));
        TestEnvironment.publish("chat/drv-2", clientLine("d2-accepted", "Estoy en la puerta"));
        TestEnvironment.await(() -> rows(chat).getAdapter().getItemCount() == 3);

        View last = laidOut(rows(chat)).getChildAt(2);
        assertEquals("Estoy en la puerta", text(last, R.id.message));
        assertFalse(onTheRight(last));
        assertTrue(text(last, R.id.date).contains(" de "));
        // A line for the open chat's demand is shown live and leaves the unread set empty.
        assertTrue(actions.getUnreadMessagesDemandIdSet().isEmpty());
    }

    private static RecyclerView chatList(NavigationActivity main) {
        return main.findViewById(R.id.recycler_view_menu);
    }

    /** Whether the row shows the unread mark. */
    private static boolean unread(View row) {
        // Searches the row's view tree depth first and returns true at the first TextView reading
        // "Mensajes sin leer".
        if (row instanceof TextView)
            return "Mensajes sin leer".contentEquals(((TextView) row).getText());
        if (row instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
                if (unread(((ViewGroup) row).getChildAt(i)))
                    return true;
        return false;
    }

    private static boolean badgeShown(NavigationActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.activity_navigation_drawer_root_drawer);
        // The drawer is closed and reopened, both without animation, before the header bubble's
        // visibility is read.
        drawer.closeDrawer(Gravity.START, false);
        drawer.openDrawer(Gravity.START, false);
        return main.findViewById(R.id.nav_header_notification_bubble).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aClientsLineOutsideTheChatMarksItsDemandUnreadUntilTheChatIsOpened() throws Exception {
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, new Intent(app, NavigationActivity.class)).setup().get();
        main.findViewById(R.id.navigation_drawer_chat_tab).performClick();
        TestEnvironment.await(() -> chatList(main) != null && chatList(main).getAdapter() != null);
        RecyclerView list = laidOut(chatList(main));
        // maria's three demands are listed; the second row, Elena's, belongs to d2-started, as the
        // click further down shows.
        assertEquals(3, list.getChildCount());
        assertEquals("Ana Martínez López", text(list.getChildAt(0), R.id.text_view_client_name));
        assertEquals("Terminal de Ómnibus, Avenida Rancho Boyeros", text(list.getChildAt(0), R.id.text_view_demand_from));
        assertEquals("Hotel Nacional, Calle 21 y O, Vedado", text(list.getChildAt(0), R.id.text_view_demand_to));
        assertEquals("Elena Castro Núñez", text(list.getChildAt(1), R.id.text_view_client_name));
        assertFalse(unread(list.getChildAt(1)));
        TestEnvironment.awaitMqttConnected(app, services);

        // The client's line arrives while no chat is open, so it should mark d2-started's row
        // unread, vibrate the device and show the badge.
        TestEnvironment.publish("chat/drv-2", clientLine("d2-started", "¿Falta mucho?"));
        TestEnvironment.await(() -> unread(laidOut(chatList(main)).getChildAt(1)));
        assertTrue(actions.getUnreadMessagesDemandIdSet().contains("d2-started"));
        assertFalse(unread(chatList(main).getChildAt(0)));
        assertNotNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertTrue(badgeShown(main));

        // The click starts the chat for a result with d2-started in its extra. Just building that
        // chat already clears the demand from the unread set, before its history has loaded.
        chatList(main).getChildAt(1).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("d2-started", opened.intent.getStringExtra(ChatActivity.DEMAND_ID_PARAM));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, opened.intent).setup();
        assertFalse(actions.getUnreadMessagesDemandIdSet().contains("d2-started"));
        TestEnvironment.await(() -> rows(chat.get()).getAdapter() != null);
        chat.get().onBackPressed();
        chat.pause().stop().destroy();
        // The current adapter is kept so the wait below can see the list rebuilt after the result
        // arrives.
        RecyclerView.Adapter<?> shown = chatList(main).getAdapter();
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        TestEnvironment.await(() -> chatList(main).getAdapter() != shown);
        assertFalse(unread(laidOut(chatList(main)).getChildAt(1)));
        // The rebuild leaves exactly one item decoration, so reloading the list does not stack
        // another one.
        assertEquals(1, chatList(main).getItemDecorationCount());
        assertFalse(badgeShown(main));
    }

    @Test
    public void theChatListLeftBeforeItsAnswerComesDoesNotCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on any thread are collected instead of ending the run while the main screen is
        // destroyed right after opening its chat tab. The finally block restores the earlier
        // handler even when a wait fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<NavigationActivity> main = Robolectric.buildActivity(NavigationActivity.class, new Intent(app, NavigationActivity.class)).setup();
            main.get().findViewById(R.id.navigation_drawer_chat_tab).performClick();
            TestEnvironment.await(() -> chatList(main.get()) != null);
            main.pause().stop().destroy();
            // Twenty rounds of 50 ms give a late answer time to arrive after the screen is gone.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                TestEnvironment.await(() -> true);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void aChatClosedBeforeItsServiceConnectsLeavesNoBinding() {
        // The chat is created and destroyed at once, without start or resume, before its service
        // connection can arrive.
        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra(ChatActivity.DEMAND_ID_PARAM, "d2-accepted")).create().destroy();
        TestEnvironment.await(() -> true);
        // Connection classes declared inside ChatActivity are picked out by their enclosing class;
        // none of them may stay bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().stream().noneMatch(c -> c.getClass().getEnclosingClass() == ChatActivity.class));
    }

    @Test
    public void aLineIsSentOnADemandStoredWithoutItsClientAndOfflineOffersToRetry() throws Exception {
        // The locally stored demand gets -1 as its client id, and the first send still reaches the
        // list.
        DemandEntity stored = DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted");
        stored.setClientId(-1);
        DemandEntity.mSqlManager.update(app, stored);
        ChatActivity chat = openChat("d2-accepted");
        TestEnvironment.awaitMqttConnected(app, services);
        EditText input = chat.findViewById(R.id.edit_text_message);

        input.setText("Ya llegué");
        chat.findViewById(R.id.button_send_message).performClick();
        TestEnvironment.await(() -> rows(chat).getAdapter().getItemCount() == 3);
        // With the backend down, the second send has to end in an AppCompat alert dialog.
        backend.stop();
        input.setText("¿Dónde está?");
        chat.findViewById(R.id.button_send_message).performClick();
        TestEnvironment.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.support.v7.app.AlertDialog));
    }
}
