package com.baijiayun.brtm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RoomLoginTest {
    @Test
    public void entersRoom() throws Exception {
        Rooms.Member m = Rooms.enter("r1", "101");
        assertNull(m.queueError);
        assertTrue(m.finished);
        assertEquals("r1", m.context.getRoomInfo().roomId);
        assertNotNull(m.context.getMasterServerInfo().userId);
        assertEquals(0, m.context.getRoomLoginModel().code);
        m.context.release();
    }
}
