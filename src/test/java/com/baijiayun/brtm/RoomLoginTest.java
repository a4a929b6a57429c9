/*
 * Checks room entry and login through the task queues: a normal entry, chat login, what release
 * tears down, how a failing step stops a queue, and how the room server falls back to backup
 * addresses. Members come from Rooms.enter, or are built by hand with initConfig and a queue. Each
 * member records queue errors, room errors and whether its queue finished, and the tests read
 * these. The last test runs a room server alone against two local sockets that accept each
 * connection and close it.
 */
package com.baijiayun.brtm;

import android.os.Looper;

import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.context.BRTMSDKTaskQueue;
import com.baijiayun.brtm.models.BRTMIpAddress;
import com.baijiayun.brtm.models.room.BRTMLoginModel;
import com.baijiayun.brtm.network.BRTMChatServer;
import com.baijiayun.brtm.network.BRTMRoomServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.baijiahulian.common.networkv2_ws.BJWebSocketClient.State.*;
import static com.baijiayun.brtm.Rooms.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomLoginTest {
    @Test
    public void entersRoom() throws Exception {
        Member m = enter("A1", "101");
        // A normal entry ends with no queue error, a finished queue and login code 0.
        assertNull(m.queueError);
        assertTrue(m.finished);
        assertEquals("A1", m.context.getRoomInfo().roomId);
        assertEquals(m.context.getMasterServerInfo().userId, m.context.getCurrentUser().userId);
        assertEquals(0, m.context.getRoomLoginModel().code);
        assertTrue(m.context.getRoomServer().isDocumentEnable());
        m.context.release();
    }

    @Test
    public void logsInToChat() throws Exception {
        Member m = enter("A2", "201");
        // Cleared so that only the chat queue, started with m as its listener, can set it again.
        m.finished = false;
        m.context.createChatTaskQueue(m).start();
        await(() -> m.finished || m.queueError != null);
        assertNull(m.queueError);
        assertEquals(Connected, m.context.getChatServer().getWSConnectionState());
        m.context.release();
    }

    @Test
    public void releaseClosesServersAndStopsTheQueue() throws Exception {
        Member m = enter("A3", "301");
        m.context.createChatTaskQueue(m).start();
        await(() -> m.context.getChatServer().getWSConnectionState() == Connected);
        BRTMRoomServer rs = (BRTMRoomServer) m.context.getRoomServer();
        BRTMChatServer cs = m.context.getChatServer();
        m.context.release();
        // Release takes both sockets offline, and afterwards the context hands out a new room
        // server.
        assertEquals(Offline, rs.getWSConnectionState());
        assertEquals(Offline, cs.getWSConnectionState());
        assertNotSame(rs, m.context.getRoomServer());

        Member n = new Member();
        n.context.initConfig(config(webUrl(), "A3", "302"));
        BRTMSDKTaskQueue q = n.context.createInitialTaskQueue(n);
        q.start();
        // Released right after start, before the room info step can answer.
        n.context.release();
        assertNotEquals(BRTMSDKTaskQueue.TaskQueueState.Running, q.getState());
        // After the wait, the room info is still unset and the queue never finished, so the queue
        // went no further.
        Thread.sleep(500);
        assertNull(n.context.getRoomInfo());
        assertFalse(n.finished);
    }

    @Test
    public void queueReportsErrorsAndStopsAtTheFirst() throws Exception {
        // Port 1 on loopback gives a web address that nothing answers; the test expects code 3000
        // on both the queue and the room listener.
        Member w = enter(config("http://127.0.0.1:1", "A4", "401"));
        assertEquals(3000, w.queueError.getCode());
        assertEquals(3000, w.roomErrors.get(0).getCode());
        assertFalse(w.finished);

        Member m = enter("A4", "402");
        m.finished = false;
        m.context.getRoomInfo().roomToken = "wrong";
        List<Object> seen = new CopyOnWriteArrayList<>();
        BRTMSDKTaskQueue q = new BRTMSDKTaskQueue(m);
        q.addTaskItem(m.context.new TaskItemMasterServer((item, r) -> seen.add(r)));
        q.addTaskItem(m.context.new TaskItemRoomServer((item, r) -> seen.add(r)));
        // Runs only if the queue gets past the room server step, so its absence from seen shows
        // the queue stopped.
        q.addTaskItem(new BRTMSDKTaskQueue.TaskItem<Object>(null) {
            public String getTaskName() { return "after"; }
            public void run() { seen.add("ran"); }
        });
        q.start();
        await(() -> m.queueError != null);
        assertEquals(1002, m.queueError.getCode());
        assertEquals(1002, m.roomErrors.get(0).getCode());
        assertEquals(BRTMSDKTaskQueue.TaskQueueState.Error, q.getState());
        // Only one callback fired, carrying a BRTMLoginModel from the master server step.
        assertEquals(1, seen.size());
        assertTrue(seen.get(0) instanceof BRTMLoginModel);
        assertFalse(m.finished);
        m.context.release();
    }

    @Test
    public void roomServerTaskRunAgainReportsEachFailureOnce() throws Exception {
        Member m = new Member();
        m.context.setRoomListener(m);
        m.context.initConfig(config(webUrl(), "A5", "501"));
        BRTMSDKTaskQueue q = new BRTMSDKTaskQueue(m);
        // Runs the steps before the room server step so the master server info is filled.
        q.addTaskItem(m.context.new RoomInfoTaskItem(null));
        q.addTaskItem(m.context.new TaskItemMasterServer(null));
        q.start();
        await(() -> m.finished);
        m.context.getMasterServerInfo().roomServer.url = "ws://127.0.0.1:1/room";
        // Each run uses a new queue; waiting for n errors before the next run keeps the two
        // failures apart.
        for (int run = 1; run <= 2; run++) {
            BRTMSDKTaskQueue r = new BRTMSDKTaskQueue(m);
            r.addTaskItem(m.context.new TaskItemRoomServer(null));
            r.start();
            int n = run;
            await(() -> m.roomErrors.size() >= n);
        }
        // Waits and drains the main looper so that a late duplicate report would be counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(1004, 1004), m.roomErrors.stream().map(BRTMError::getCode).collect(Collectors.toList()));
        m.context.release();
    }

    @Test
    public void roomServerTriesEachBackupOnceThenReports1004() throws Exception {
        List<Integer> hits = new CopyOnWriteArrayList<>();
        ServerSocket b1 = closer(hits), b2 = closer(hits);
        List<BRTMError> errors = new CopyOnWriteArrayList<>();
        BRTMRoomServer rs = new BRTMRoomServer();
        rs.getObservableOfFailure().subscribe(errors::add);
        rs.setAddress("ws://127.0.0.1:1/room");
        // The primary address refuses, and each backup accepts then closes at once, so every
        // address fails.
        rs.setBackupIpAddrs(asList(ip(b1), ip(b2)));
        rs.connect();
        await(() -> !errors.isEmpty());
        assertEquals(1004, errors.get(0).getCode());
        assertEquals(2, hits.size());
        assertTrue(hits.containsAll(asList(b1.getLocalPort(), b2.getLocalPort())));
        // After a pause there is still one error and two hits, so no address is tried again.
        Thread.sleep(300);
        assertEquals(1, errors.size());
        assertEquals(2, hits.size());
        rs.destroy();
        b1.close();
        // Closing makes accept throw, which ends each counting thread.
        b2.close();
    }

    private static BRTMIpAddress ip(ServerSocket s) {
        BRTMIpAddress a = new BRTMIpAddress();
        a.url = "ws://127.0.0.1:" + s.getLocalPort() + "/room";
        return a;
    }

    /** A server that counts each connection and closes it at once. */
    private static ServerSocket closer(List<Integer> hits) throws IOException {
        // Port 0 picks any free port; the socket listens on loopback only.
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket c = s.accept();
                    hits.add(s.getLocalPort());
                    c.close();
                }
            } catch (IOException ignored) {
            }
        }).start();
        return s;
    }
}
