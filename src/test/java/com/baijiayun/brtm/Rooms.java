/*
 * Test helper that lets tests enter a room through the SDK with no outside servers. It starts the
 * stub servers once, builds a teacher config for a room and user number, and runs the context's
 * initial task queue while pumping the Robolectric main looper. The path is enter(roomId, number),
 * then config(webUrl(), ...), then enter(config), which blocks in await until the queue reports
 * completion or an error. Member is both the queue listener and the room listener, so one object
 * holds everything a test checks afterwards.
 */
package com.baijiayun.brtm;

import android.os.Looper;

import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.context.BRTMSDKTaskQueue;
import com.baijiayun.brtm.listener.BRTMRoomListener;
import com.baijiayun.brtm.models.BRTMConfig;
import com.baijiayun.brtm.stubserver.StubServers;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the in-process stub servers, entering a room as a caller does, and waiting on the main looper. */
public final class Rooms {
    private static StubServers servers;

    public static synchronized String webUrl() throws Exception {
        // The servers start lazily on first use and are kept for the whole test run; nothing here
        // stops them. The method is synchronized so that two callers can't each start a set.
        if (servers == null) servers = StubServers.start("127.0.0.1", 0, 0);
        return servers.webUrl();
    }

    /** A context with a room listener that records its errors, and the queue's outcome. */
    public static class Member implements BRTMSDKTaskQueue.LPTaskQueueListener, BRTMRoomListener {
        public final BRTMSDKContextImpl context = new BRTMSDKContextImpl(RuntimeEnvironment.getApplication());
        public final List<BRTMError> roomErrors = new ArrayList<>();
        public BRTMError queueError;
        public boolean finished;

        @Override public void onComplete(BRTMSDKTaskQueue queue) { finished = true; }
        @Override public void onError(BRTMSDKTaskQueue queue, BRTMError error) { queueError = error; }
        @Override public void onError(BRTMError error) { roomErrors.add(error); }
    }

    public static Member enter(String roomId, String number) throws Exception {
        return enter(config(webUrl(), roomId, number));
    }

    public static BRTMConfig config(String url, String roomId, String number) {
        BRTMConfig config = new BRTMConfig();
        config.webServerUrl = url;
        config.roomId = roomId;
        config.userNumber = number;
        config.userName = "user" + number;
        config.userAvatar = "a b.png";
        config.userRole = BRTMConstants.BRTMUserRole.Teacher;
        return config;
    }

    public static Member enter(BRTMConfig config) {
        Member m = new Member();
        // The listener is set before initConfig and start, so any room error raised while entering
        // is recorded.
        m.context.setRoomListener(m);
        m.context.initConfig(config);
        m.context.createInitialTaskQueue(m).start();
        // Only the queue's outcome ends the wait. Entries in roomErrors alone don't, so a room
        // error without a queue error or completion leads to the thirty-second timeout.
        await(() -> m.finished || m.queueError != null);
        return m;
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                // The timeout throws AssertionError, which is an Error and not an Exception, so
                // the catch below passes it on unwrapped.
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                // The short sleep gives socket and server threads time to post work before the
                // looper is idled again.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // This wraps anything thrown by the condition, or an interrupt during the sleep, as a
            // test failure.
            throw new AssertionError(e);
        }
    }
}
