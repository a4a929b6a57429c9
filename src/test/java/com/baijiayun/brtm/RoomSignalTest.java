/*
 * Sends room signals between members and checks what arrives: commands addressed by user id or by
 * number, the send rate limit, broadcasts and their cached replay, users joining, leaving, being
 * updated and searched, a duplicate login, and the switch that turns document signals off and on.
 * Each test enters fresh members in its own room and subscribes to room server observables. It
 * collects what they emit into ev, waits with await until enough entries arrive, then compares
 * them in order.
 */
package com.baijiayun.brtm;

import com.baijiayun.brtm.listener.BRTMDocumentListener;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeDelModel;
import com.baijiayun.brtm.network.BRTMRoomServer;
import com.baijiayun.brtm.network.interfaces.IBRTMRoomServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.baijiayun.brtm.Rooms.*;
import static com.baijiayun.brtm.context.BRTMConstants.BRTMUserSearchSeq.Default;
import static com.baijiayun.brtm.context.BRTMConstants.BRTMUserSearchType.Number;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RoomSignalTest {
    /**
     * Emissions in arrival order, compared against exact lists.
     */
    private final List<String> ev = new CopyOnWriteArrayList<>();

    private static BRTMRoomServer rs(Member m) {
        // Cast to the concrete server, whose send methods return an error or null.
        return (BRTMRoomServer) m.context.getRoomServer();
    }

    private static JsonPrimitive v(Object o) {
        // Wraps any value as a JSON string, so v(1) holds "1" and prints with quotes in the
        // expected strings.
        return new JsonPrimitive(String.valueOf(o));
    }

    private void awaitEvents(int n) {
        await(() -> ev.size() >= n);
    }

    @Test
    public void commandsReachAUserByIdAndByNumber() throws Exception {
        Member a = enter("A5", "501"), b = enter("A5", "502");
        // Only commands with key k reach ev, so the "other" command below is left out.
        rs(b).getObservableOfBRTMCommandReceive("k").subscribe(ev::add);
        List<String> raw = new CopyOnWriteArrayList<>();
        rs(b).getObservableOfCommandReceive().subscribe(c -> raw.add(c.data.get("command_type").getAsString()));
        String from = a.context.getCurrentUser().userId, to = b.context.getCurrentUser().userId;
        rs(a).getObservableOfUserSearch().subscribe(r -> raw.add(r.seq + " " + r.result.get(0).userId));
        assertNull(rs(a).sendBRTMCommand("other", v("x"), from, to, true));
        assertNull(rs(a).sendBRTMCommand("k", v(1), from, to, true));
        // Sent with false and the number 502 instead of an id; the test expects a's user search to
        // resolve it, logged as BRTMCommand followed by b's id.
        assertNull(rs(a).sendBRTMCommand("k", v(2), from, "502", false));
        assertNull(rs(a).sendCommand("c", new JsonObject(), from, to));
        // The test expects five raw entries: one command_type for each command b receives, plus
        // a's search result.
        await(() -> raw.size() == 5);
        assertEquals(asList("1", "2"), ev);
        assertTrue(raw.containsAll(asList("c", "BRTMCommand " + to)));
        a.context.release();
        b.context.release();
    }

    @Test
    public void sixtyFirstSendOfAnyKindInAMinuteIsRefused() {
        BRTMRoomServer s = new BRTMRoomServer();
        // Twenty rounds of three kinds make 60 accepted sends; the server is never connected, so
        // only the counting is checked.
        for (int i = 0; i < 20; i++) {
            assertNull(s.sendBroadcast("b", v(i), false));
            assertNull(s.sendCustomBroadcast("c", v(i), false));
            assertNull(s.sendCommand("k", new JsonObject(), "1", "2"));
        }
        // The 61st send is refused with code 3003 whatever its kind, and so is the next one.
        assertEquals(3003, s.sendBRTMCommand("k", v(0), "1", "2", true).getCode());
        assertEquals(3003, s.sendBroadcast("b", v(0), false).getCode());
        s.destroy();
    }

    @Test
    public void broadcastsReachTheRoomAndCachedOnesAreReplayed() throws Exception {
        Member a = enter("A6", "601"), b = enter("A6", "602");
        BRTMRoomServer s = rs(b);
        s.getObservableOfBroadcastReceive().subscribe(j -> ev.add("b " + j.key + j.value));
        s.getObservableOfCustomCastReceive().subscribe(j -> ev.add("c " + j.key + j.value));
        s.getObservableOfBroadcastCache().subscribe(j -> ev.add("bc " + j.key + j.value));
        s.getObservableOfCustomCastCache().subscribe(j -> ev.add("cc " + j.key + j.value));
        // true caches the value under its key; false does not.
        rs(a).sendBroadcast("k", v(1), true);
        rs(a).sendBroadcast("n", v(2), false);
        rs(a).sendCustomBroadcast("k", v(3), true);
        awaitEvents(3);
        s.requestBroadcastCache("k");
        s.requestBroadcastCache("n");
        s.requestCustomBroadcastCache("k");
        awaitEvents(6);
        // Values print as JSON, for example k with "1"; key n was sent uncached, so its cache
        // reply carries null.
        assertEquals(asList("b k\"1\"", "b n\"2\"", "c k\"3\"", "bc k\"1\"", "bc nnull", "cc k\"3\""), ev);
        a.context.release();
        b.context.release();
    }

    @Test
    public void usersComeGoAreSearchedUpdatedAndConflict() throws Exception {
        Member a = enter("A7", "701");
        IBRTMRoomServer s = a.context.getRoomServer();
        s.getObservableOfUserIn().subscribe(u -> ev.add("in " + u.getSignalSender().number));
        s.getObservableOfUserOut().subscribe(u -> ev.add("out " + u.getSignalSender().number));
        s.getObservableOfUserUpdate().subscribe(u -> ev.add("update"));
        s.getObservableOfUserMore().subscribe(u -> ev.add("more"));
        s.getObservableOfUserSearch().subscribe(r -> ev.add(r.seq + " " + r.result.get(0).name));
        Member b = enter("A7", "702");
        awaitEvents(1);
        // The update goes before the search, so the search finds the new name nn.
        s.requestUserUpdate("A7", "702", singletonMap("name", "nn"));
        s.requestUserSearch("702", Number, Default);
        s.requestUserMore(5);
        awaitEvents(4);
        b.context.release();
        awaitEvents(5);
        assertEquals(asList("in 702", "update", "Default nn", "more", "out 702"), ev);
        // A second entry with a's number 701 makes a report code 1005.
        Member c = enter("A7", "701");
        await(() -> !a.roomErrors.isEmpty());
        assertEquals(1005, a.roomErrors.get(0).getCode());
        a.context.release();
        c.context.release();
    }

    @Test
    public void abilitiesChangeSwitchesDocumentSignalsBothWays() throws Exception {
        Member a = enter("A8", "801"), b = enter("A8", "802");
        b.context.setDocumentListener(new BRTMDocumentListener() {
            @Override
            public void onDocumentServiceEnable(boolean enable, String number) {
                ev.add(enable + " " + number);
            }
        });
        a.context.getDocumentVM();
        b.context.getDocumentVM();
        IBRTMRoomServer sa = a.context.getRoomServer(), sb = b.context.getRoomServer();
        List<String> seenByA = new CopyOnWriteArrayList<>();
        sa.getObservableOfPageChange().subscribe(p -> seenByA.add("page " + p.getSignalSender().number));
        sa.getObservableOfWhiteboardAdd().subscribe(p -> seenByA.add("add"));
        sa.getObservableOfShapeDel().subscribe(p -> seenByA.add("del"));
        sb.getObservableOfPageChange().subscribe(p -> ev.add("page " + p.getSignalSender().number));
        sb.getObservableOfDocAll().subscribe(d -> ev.add("docs"));
        sb.getObservableOfShapeAll().subscribe(d -> ev.add("shapes"));
        // 0 turns document signals off for the whole room; b's listener records this as false with
        // a's number, 801.
        sa.requestRTMAbilitiesChange(0);
        await(() -> !sa.isDocumentEnable() && !sb.isDocumentEnable());
        Member c = enter("A8", "803");
        // A member who enters after the switch also starts with documents off.
        assertFalse(c.context.getRoomServer().isDocumentEnable());
        BRTMResRoomShapeDelModel del = new BRTMResRoomShapeDelModel();
        del.docId = "0";
        // Only a's local flag changes while b stays off, so the lines below test dropping in both
        // directions.
        sa.setDocumentEnable(true);
        sb.requestAddWhiteboard(); // these three are dropped going out
        sb.requestShapeDel(del, false);
        sb.requestDocAllReq();
        sa.requestPageChange("0", 0); // dropped coming in to b
        // 1 turns documents on again, recorded at b as true 801.
        sa.requestRTMAbilitiesChange(1);
        await(sb::isDocumentEnable);
        sb.requestDocAllReq();
        sb.requestShapeAll("0", 0);
        sb.requestPageChange("0", 0);
        awaitEvents(5);
        await(() -> seenByA.contains("page 802"));
        assertEquals(asList("false 801", "true 801", "docs", "shapes", "page 802"), ev);
        // a sees its own earlier page change, since its local flag was on, and b's later one; the
        // absence of add or del shows b's earlier requests were dropped.
        assertEquals(asList("page 801", "page 802"), seenByA);
        a.context.release();
        b.context.release();
        c.context.release();
    }
}
