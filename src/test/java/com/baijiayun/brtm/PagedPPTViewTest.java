/*
 * Drives two members through one room, each with its own PagedPPTView, to check that paging,
 * drawing and shape settings on a's view reach b's whiteboards. Each test first calls open, which
 * enters a and b, grows the shared document list one page at a time and builds a view per member.
 * After each test, release frees both contexts. Checks run by polling: await idles the main looper
 * between tries, and flush round-trips a request through each connection so earlier signals are
 * handled before a list is read.
 */
package com.baijiayun.brtm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import com.baijiayun.brtm.context.BRTMConstants.ShapeType;
import com.baijiayun.brtm.listener.BRTMDocumentListener;
import com.baijiayun.brtm.network.interfaces.IBRTMRoomServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagedPPTViewTest {
    /**
     * Assigned by open, which every test calls first, so release can use them without checks.
     */
    private Rooms.Member a, b;
    private PagedPPTView va, vb;
    /**
     * Page changes reported by b's room server, each as userId@page; only user-driven, synced
     * moves should appear.
     */
    private final List<String> changes = new CopyOnWriteArrayList<>();
    private int taps;

    @After
    public void release() {
        a.context.release();
        b.context.release();
    }

    @Test
    public void pagedViewShowsPagesAndFollowsTheRoom() throws Exception {
        open("C11", 2);
        // With 2 added pages there are 3 documents: the first plus two from addPageToDocument.
        assertEquals(3, va.getTotalPage());
        assertNull(va.pageStepForward());
        await(() -> vb.getCurrentPageIndex() == 1);
        assertNull(va.goToPage(2));
        await(() -> vb.getCurrentPageIndex() == 2 && shown(va, 2) && shown(vb, 2));
        assertNull(va.pageStepBackward());
        await(() -> vb.getCurrentPageIndex() == 1);
    }

    @Test
    public void pageBoundsAndOnlyUserChangesSynced() throws Exception {
        open("C8", 2);
        // Page indexes here run 0 to 2; the max page caps forward moves below the document's own
        // end.
        va.setMaxPage(1);
        assertNull(va.pageStepForward());
        // With the cap at 1, a second step from page 1 is refused with code 2004, and so is a jump
        // to 2.
        assertEquals(2004, va.pageStepForward().getCode());
        assertEquals(2004, va.goToPage(2).getCode());
        va.setMaxPage(5);
        assertNull(va.pageStepForward());
        // Now the last index, 2, is the limit: stepping past it, or jumping to 3 or -1, is refused
        // and the index stays 2.
        assertEquals(2004, va.pageStepForward().getCode());
        assertEquals(2004, va.goToPage(3).getCode());
        assertEquals(2004, va.goToPage(-1).getCode());
        assertEquals(2, va.getCurrentPageIndex());
        // Passing false moves a to page 0 without sending a change; the refused backward step
        // below confirms a is already on 0.
        assertNull(va.goToPageInternal(0, false));
        assertEquals(2004, va.pageStepBackward().getCode());
        // goToPage(0) while already on 0 still succeeds and is synced, giving the last @0 entry.
        assertNull(va.goToPage(0));
        va.setPageChangeInSync(false);
        // With syncing off, the step to page 1 stays local, so b remains on 0.
        assertNull(va.pageStepForward());
        assertEquals(1, va.getCurrentPageIndex());
        flush();
        String u = a.context.getCurrentUser().userId;
        // The expected entries are the accepted steps to 1 and 2 and the goToPage(0); the internal
        // move and the unsynced step are absent.
        assertEquals(Arrays.asList(u + "@1", u + "@2", u + "@0"), changes);
        assertEquals(0, vb.getCurrentPageIndex());
    }

    @Test
    public void whiteboardShapesTextEraseClearAndTaps() throws Exception {
        open("C12", 0);
        WhiteboardView wa = wb(va, 0), wbv = wb(vb, 0);
        touch(wa, ACTION_DOWN, 100, 100);
        touch(wa, ACTION_UP, 100, 100);
        // Lets the looper pass the tap timeout so the single tap is confirmed and counted.
        idle(400);
        assertEquals(1, taps);
        // The second tap runs with no listener on a's context; the test only requires it to
        // complete.
        a.context.setDocumentListener(null);
        touch(wa, ACTION_DOWN, 100, 100);
        touch(wa, ACTION_UP, 100, 100);
        idle(400);
        va.setShapeType(ShapeType.Doodle);
        drag(wa, 100, 200, 200, 200);
        await(() -> drawn(wbv).getPathPaintHistoryCount() == 1);
        // The drag's midpoint is raised 50 pixels, so the path on b spans (100,150) to (200,200).
        assertEquals(new RectF(100, 150, 200, 200).toString(), box(wbv).toString());
        assertTrue(shadowOf(va.getScreenshotOfAllShape()).getDescription().contains("Path"));
        va.sendText("hi", null);
        va.sendTextComplete();
        await(() -> drawn(wbv).getTextHistoryCount() == 1 && "hi".equals(drawn(wbv).getDrawnTextEvent(0).text));
        // After a tap with no shape type and then the reset, both boards lose the path but keep
        // the text; clearShapes removes the text too.
        va.setShapeType(null);
        touch(wa, ACTION_DOWN, 150, 200);
        touch(wa, ACTION_UP, 150, 200);
        va.reset();
        await(() -> drawn(wbv).getPathPaintHistoryCount() == 0 && drawn(wa).getPathPaintHistoryCount() == 0);
        assertEquals(1, drawn(wbv).getTextHistoryCount());
        va.clearShapes();
        await(() -> drawn(wbv).getTextHistoryCount() == 0 && drawn(wa).getTextHistoryCount() == 0);
    }

    @Test
    public void viewSettersReachTheWhiteboards() throws Exception {
        open("C2", 0);
        WhiteboardView wa = wb(va, 0), wbv = wb(vb, 0);
        float w = wbv.getWidth();
        // With zoom off, the pinch must not change a's mapping, so the drag below still lands at x
        // = 100 on b.
        va.setZoomEnable(false);
        pinch(wa);
        va.setShapeStrokeWidth(0.1f);
        va.setPaintTextSize(20);
        va.setShapeType(ShapeType.Doodle);
        drag(wa, 100, 200, 200, 200);
        va.sendText("t", null);
        va.sendTextComplete();
        await(() -> drawn(wbv).getPathPaintHistoryCount() == 1 && drawn(wbv).getTextHistoryCount() == 1);
        assertEquals(100, box(wbv).left, 0.01);
        // Stroke width is a fraction of b's board width: 0.1 on a 400-pixel board gives 40 pixels.
        assertEquals(0.1f * w, drawn(wbv).getDrawnPathPaint(0).getStrokeWidth(), 0.01);
        // Text size is per hundredth of the width: 20 on a 400-pixel board gives 80 pixels.
        assertEquals(20 * w / 100, drawn(wbv).getDrawnTextEvent(0).paint.getTextSize(), 0.01);
        vb.setShapeVisible(false);
        // Hiding shapes takes effect on b's next draw, with no wait.
        assertEquals(0, drawn(wbv).getPathPaintHistoryCount());
        // With no laser bitmap on b, the test expects the laser point drawn as a circle that
        // follows a's finger.
        b.context.getDocumentVM().setLaserBitmap(null);
        va.enableLaserShape(true);
        touch(wa, ACTION_DOWN, 50, 60);
        await(() -> drawn(wbv).getCirclePaintHistoryCount() == 1 && drawn(wbv).getDrawnCircle(0).centerX == 50);
        touch(wa, ACTION_MOVE, 80, 90);
        await(() -> drawn(wbv).getDrawnCircle(0).centerY == 90);
    }

    /**
     * Enters members 1 and 2, adds pages to document 0 and after each addition waits until both
     * members list the same count, then builds the views and wires b's observers.
     */
    private void open(String room, int pages) throws Exception {
        a = Rooms.enter(room, "1");
        b = Rooms.enter(room, "2");
        for (Rooms.Member m : Arrays.asList(a, b)) {
            m.context.setDocumentListener(new BRTMDocumentListener() {
                @Override public void onSingleTapConfirmed() { taps++; }
            });
            m.context.getDocumentVM();
            m.context.getRoomServer().requestDocAllReq();
        }
        // i counts documents: i = 1 waits for the first, each later i adds one page, so pages = 2
        // ends at 3.
        for (int i = 1; i <= pages + 1; i++) {
            int n = i;
            if (i > 1) {
                Thread.sleep(510);
                assertNull(a.context.getDocumentVM().addPageToDocument("0"));
            }
            await(() -> docs(a) == n && docs(b) == n);
        }
        va = view(a);
        vb = view(b);
        // Only b's view follows remote page changes; a's view moves only through its own calls.
        b.context.getDocumentVM().getObservableOfPageChange().subscribe(vb::handlePageChange);
        b.context.getRoomServer().getObservableOfPageChange().subscribe(m -> changes.add(m.userId + "@" + m.page));
        flush();
    }

    private static int docs(Rooms.Member m) {
        return m.context.getDocumentVM().getDocumentList("").size();
    }

    private PagedPPTView view(Rooms.Member m) {
        // Each view gets its own activity, whose layout gives the boards the size drawn needs.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PagedPPTView v = new PagedPPTView(act, m.context);
        v.setShapeListener(m.context.getShapeVM());
        v.setDocuments(m.context.getDocumentVM().getDocumentList(""));
        act.setContentView(v.getView());
        // Returns only once page 0's board has a drawable.
        await(() -> shown(v, 0));
        return v;
    }

    private static WhiteboardView wb(PagedPPTView v, int i) {
        // Boards are tagged with their page index.
        return (WhiteboardView) v.getView().findViewWithTag(i);
    }

    private static boolean shown(PagedPPTView v, int i) {
        WhiteboardView w = wb(v, i);
        return w != null && w.getDrawable() != null;
    }

    private static ShadowCanvas drawn(View v) {
        // Renders into a fresh bitmap so the shadow canvas holds only this pass's draw calls; a
        // zero width or height makes createBitmap throw.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        return shadowOf(c);
    }

    private static RectF box(View v) {
        RectF r = new RectF();
        drawn(v).getDrawnPath(0).computeBounds(r, true);
        return r;
    }

    private static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
        pp[1].id = 1;
        // The first finger goes down alone; the loop adds the second at index 1 and spreads both
        // 25 pixels per step, from 130 and 170 to 30 and 270.
        touch(v, ACTION_DOWN, 130, 200);
        for (int i = 0; i < 5; i++) {
            PointerCoords c0 = new PointerCoords(), c1 = new PointerCoords();
            c0.x = 130 - 25 * i;
            c1.x = 170 + 25 * i;
            c0.y = c1.y = 200;
            int action = i == 0 ? ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT) : ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 2, pp, new PointerCoords[]{c0, c1}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, ACTION_DOWN, x0, y0);
        // The midpoint is lifted 50 pixels: (100,200) to (200,200) passes through (150,150).
        touch(v, ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2 - 50);
        touch(v, ACTION_UP, x1, y1);
    }

    /** Round trips through a's then b's connection: what either sent before has reached both and been handled. */
    private void flush() {
        for (Rooms.Member m : Arrays.asList(a, b)) {
            IBRTMRoomServer s = m.context.getRoomServer();
            AtomicBoolean got = new AtomicBoolean();
            s.getObservableOfShapeAll().take(1).subscribe(x -> got.set(true));
            // Only the reply's arrival matters to flush, not its content.
            s.requestShapeAll("0", 99);
            await(got::get);
        }
        idle(20);
    }

    private static void idle(long ms) {
        // Advances Robolectric's paused main looper, running tasks that fall due within the time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(Callable<Boolean> c) {
        // Idles before each check so UI work posted by handled signals runs while Rooms.await
        // polls.
        Rooms.await(() -> {
            idle(20);
            return c.call();
        });
    }
}
