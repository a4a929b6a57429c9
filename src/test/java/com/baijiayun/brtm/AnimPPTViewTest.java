/*
 * Robolectric tests that drive an AnimPPTView against a room entered through the Rooms helper. A
 * WebView shadow records each URL the page's WebView loads. Messages from the page are simulated
 * by calling the web view's send with a JSON envelope of name and data. Replies to the page are
 * read back from that record as javascript:bridge.receive(...) URLs. The tests cover the page URL,
 * room and master-server requests relayed for the page, page reports driving listeners and
 * whiteboard layout, commands held until the page logs, and room frames reaching views by document
 * id.
 */
package com.baijiayun.brtm;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.baijiayun.brtm.listener.BRTMDocumentListener;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAddModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.network.BRTMRoomServer;
import com.baijiayun.brtm.util.DisplayUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the recording shadow for the WebViews these tests create.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnimPPTViewTest.Urls.class)
public class AnimPPTViewTest {
    /** Keeps every URL the system WebView under the TBS WebView loads. */
    @Implements(WebView.class)
    public static class Urls extends ShadowWebView {
        /**
         * Robolectric makes one shadow per WebView, so each view keeps its own list.
         */
        final List<String> all = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // Records the URL first, then delegates so the base shadow still tracks its own load
            // state.
            all.add(url);
            super.loadUrl(url, headers);
        }
    }

    /**
     * Copy-on-write so that contains() in the await polls reads a stable snapshot while listener
     * callbacks append.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private Rooms.Member m;

    /**
     * Enters the room, hooks a document listener and creates the document view model. It then asks
     * for the full document list and waits until the listener hears it, so document 0 is known
     * before the test goes on.
     */
    private void enter(String room, String number) throws Exception {
        m = Rooms.enter(room, number);
        m.context.setDocumentListener(new BRTMDocumentListener() {
            @Override public void onAllDocumentsReceived(BRTMResRoomDocAllModel model) { heard.add("all"); }
            @Override public void onDocumentAdded(BRTMResRoomDocAddModel model) { heard.add("added"); }
            @Override public void onPageSelected(BRTMResRoomPageChangeModel p) { heard.add("sel " + p.docId + "/" + p.page); }
            @Override public void onDocumentListChanged(String docId) { heard.add("list " + docId); }
        });
        // The view model is created before the request so that it receives the doc_all reply.
        m.context.getDocumentVM();
        m.context.getRoomServer().requestDocAllReq();
        Rooms.await(() -> heard.contains("all"));
    }

    @After
    public void release() {
        m.context.release();
    }

    private AnimPPTView view(String docId) {
        // A started Activity gives the view a window, so layout produces a nonzero size, which
        // assertOverPage relies on.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AnimPPTView v = new AnimPPTView(a, m.context, docId);
        a.setContentView(v.getView());
        // Runs main-looper work posted by the view, such as its first page load.
        idle();
        return v;
    }

    private static AnimPPTWebView web(AnimPPTView v) {
        // Child 0 of the view's frame is the page's web view; child 1 is the whiteboard that
        // assertOverPage measures.
        return (AnimPPTWebView) ((FrameLayout) v.getView()).getChildAt(0);
    }

    private static List<String> urls(AnimPPTView v) {
        // The recorded URLs are on the shadow of the inner system WebView, not on the wrapper.
        return ((Urls) Shadow.extract(web(v).getView())).all;
    }

    private static String last(AnimPPTView v) {
        return urls(v).get(urls(v).size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's side of the bridge. */
    private static void page(AnimPPTView v, String name, String data) {
        // Builds the envelope the bridge reads; name log with data {} becomes
        // {"name":"log","data":{}}. It then idles so the view's main-thread handling runs.
        web(v).send("{\"name\":\"" + name + "\",\"data\":" + data + "}");
        idle();
    }

    private static void rs(AnimPPTView v, String type, String more) {
        // Wraps a room message for rs_send. Type login_req with an empty more gives
        // {"message_type":"login_req"}, and any more text must start with a comma.
        page(v, "rs_send", "{\"message_type\":\"" + type + "\"" + more + "}");
    }

    private static void awaitUrl(AnimPPTView v, String part) {
        Rooms.await(() -> urls(v).stream().anyMatch(u -> u.contains(part)));
    }

    private static String js(String json) {
        // The form in which the view delivers a message to the page.
        return "javascript:bridge.receive(" + json + ")";
    }

    private static void reply(AnimPPTView v, String name, String data) {
        // Compares only a prefix of the last delivered message, so later fields are not checked;
        // the whole URL serves as the failure message.
        assertTrue(last(v), last(v).startsWith("javascript:bridge.receive({\"name\":\"" + name + "\",\"data\":{" + data));
    }

    @Test
    public void loadsPageUrlAndAnswersPageRequests() throws Exception {
        enter("D1", "501");
        AnimPPTView v = view("0");
        // Expected page URL: room id, the member's jwt, the user fields and can_page in this fixed
        // order, with has_whiteboard last.
        String url = Rooms.webUrl() + "/anim/?class_id=D1&token=" + m.context.getRoomInfo().jwt
                + "&user_avatar=a+b.png&user_name=user501&user_number=501&user_type=2&user_group=0&can_page=1&has_whiteboard=";
        // Exactly one load after creation, with has_whiteboard 1 by default.
        assertEquals(Arrays.asList(url + "1"), urls(v));
        // Reloading after the flag is toggled changes only the final value, to 0 and then back to
        // 1.
        v.setHasWhiteboard(false);
        v.loadPageUrl();
        assertEquals(url + "0", last(v));
        v.setHasWhiteboard(true);
        v.loadPageUrl();
        assertEquals(url + "1", last(v));
        // With activity checking on, no activity resolves the unknown scheme, and the assertion
        // expects the client still to claim that URL by returning true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView system = (WebView) web(v).getView();
        assertTrue(shadowOf(system).getWebViewClient().shouldOverrideUrlLoading(system, "nosuchapp:x"));

        // The page sends log first; the ordering test shows the view holds messages for the page
        // until it does.
        page(v, "log", "{}");
        rs(v, "login_req", "");
        // login_req is answered with code 0 and the auth from the member's login model.
        reply(v, "rs_receive", "\"code\":0,\"auth\":\"" + m.context.getRoomLoginModel().auth + "\"");
        rs(v, "doc_all_req", "");
        // doc_all_req is answered with the room's document list, which starts with document 0.
        reply(v, "rs_receive", "\"doc_list\":[{\"id\":\"0\"");
        page(v, "ms_send", "{\"message_type\":\"server_info_req\"}");
        // Master-server requests go out under ms_send and come back under ms_receive, here
        // carrying the member's user id.
        reply(v, "ms_receive", "\"user_id\":\"" + m.context.getMasterServerInfo().userId + "\"");
        // The trigger goes to the room, and the broadcast page_change comes back later, so the
        // test polls for it instead of reading the last URL.
        rs(v, "page_change_trigger", ",\"doc_id\":\"0\",\"page_id\":0");
        awaitUrl(v, "\"rs_receive\",\"data\":{\"message_type\":\"page_change\",");
    }

    @Test
    public void followsPageReports() throws Exception {
        enter("D2", "502");
        // Subscribed before the view exists so that it catches the shape request made when the
        // page reports its page.
        m.context.getRoomServer().getObservableOfShapeAll().subscribe(s -> heard.add("shapes " + s.docId + "/" + s.page));
        AnimPPTView v = view("0");
        page(v, "log", "{}");
        v.clearShapes();
        // A page_change_end for doc 0, page 2 should select that page, request its shapes and note
        // has_next_step for the next forward command.
        page(v, "page_change_end", "{\"doc_id\":\"0\",\"page\":2,\"has_next_step\":true,\"width\":200,\"height\":100,\"use_relative_page\":1}");
        page(v, "size_change", "{\"width\":200,\"height\":100}");
        assertOverPage(v, 200, 100);
        assertTrue(heard.contains("sel 0/2"));
        Rooms.await(() -> heard.contains("shapes 0/2"));
        // The last report said a next step exists, so stepping forward sends next_step.
        v.pageStepForward();
        assertEquals(js("{\"name\":\"next_step\"}"), last(v));
        // After a page_change_start that is not a step change, the same call sends next_page
        // instead.
        page(v, "page_change_start", "{\"is_step_change\":false}");
        v.pageStepForward();
        assertEquals(js("{\"name\":\"next_page\"}"), last(v));

        // A later size change moves the whiteboard to the newly centred position.
        page(v, "size_change", "{\"width\":300,\"height\":200}");
        assertOverPage(v, 300, 200);

        // The count change for doc 9 is ignored; only doc 0, the one this view shows, raises a
        // list change.
        page(v, "page_count_change", "{\"doc_id\":\"9\",\"page_count\":3}");
        page(v, "page_count_change", "{\"doc_id\":\"0\",\"page_count\":3}");
        assertEquals(Arrays.asList("list 0"), heard.stream().filter(s -> s.startsWith("list")).collect(Collectors.toList()));
    }

    /** The whiteboard sits centred over a page of this size in dp. */
    private static void assertOverPage(AnimPPTView v, int width, int height) {
        // Margins are half the spare space in pixels. A 1000 px wide frame and 200 dp at density 1
        // give (1000 - 200) / 2 = 400.
        FrameLayout c = (FrameLayout) v.getView();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) c.getChildAt(1).getLayoutParams();
        // Guards against a frame that has not been laid out yet, where zero sizes would make the
        // margin checks meaningless.
        assertTrue(c.getWidth() > 0);
        assertEquals((c.getWidth() - DisplayUtils.dip2px(c.getContext(), width)) / 2, lp.leftMargin);
        assertEquals((c.getHeight() - DisplayUtils.dip2px(c.getContext(), height)) / 2, lp.topMargin);
    }

    @Test
    public void commandsWaitForLogThenGoInOrder() throws Exception {
        enter("D3", "503");
        AnimPPTView v = view("0");
        // These three commands come before the page has logged, so only the first page URL has
        // loaded so far.
        v.pageStepForward();
        v.goToPage(3);
        v.pageStepBackward();
        assertEquals(1, urls(v).size());
        page(v, "log", "{}");
        // The second log must not replay them. The three commands appear once, in call order, and
        // goto_page carries doc 0, page 3 and step 0.
        page(v, "log", "{}");
        assertEquals(Arrays.asList(js("{\"name\":\"next_page\"}"), js("{\"name\":\"goto_page\",\"doc_id\":\"0\",\"page\":3,\"step\":0}"),
                js("{\"name\":\"prev_page\"}")), urls(v).subList(1, urls(v).size()));
        // After destroy, another message from the page must still be handled without failing.
        v.destroy();
        page(v, "log", "{}");
    }

    @Test
    public void whiteboardPagesAddedAndDeletedChangeDocAllPageIds() throws Exception {
        enter("D4", "504");
        AnimPPTView v = view("0");
        page(v, "log", "{}");
        // addPageToDocument returns null on success, and the new page reaches the page as a
        // page_add broadcast.
        assertNull(m.context.getDocumentVM().addPageToDocument("0"));
        awaitUrl(v, "\"message_type\":\"page_add\"");
        rs(v, "doc_all_req", "");
        // The doc_all reply now lists page ids 0 and 1 for the whiteboard document.
        assertTrue(last(v).contains("\"page_ids\":[0,1]"));
        // Deleting index 0 leaves only id 1, so page ids are not renumbered after a delete.
        assertNull(m.context.getDocumentVM().deletePageFromDocument("0", 0));
        awaitUrl(v, "\"message_type\":\"page_del\"");
        rs(v, "doc_all_req", "");
        assertTrue(last(v).contains("\"page_ids\":[1]"));
    }

    @Test
    public void roomFramesReachPageAndPageRequestsReachRoom() throws Exception {
        enter("D5", "505");
        // Three views are bound to doc 0, to an empty id and to null; the last two are expected to
        // receive frames for any document.
        AnimPPTView pinned = view("0"), any = view(""), unset = view(null);
        page(pinned, "log", "{}");
        page(any, "log", "{}");
        // Once all three have logged, a raw page_add frame is handed to the room server as if
        // received; the pinned view must later show no trace of it.
        page(unset, "log", "{}");
        ((BRTMRoomServer) m.context.getRoomServer()).onMessage(null, "{\"message_type\":\"page_add\"}");
        // A document added from the page must reach both unbound views and the document listener.
        rs(any, "doc_add_trigger", ",\"doc\":{\"name\":\"d.pptx\",\"page_info\":{\"is_doc\":false,\"total_pages\":1}}");
        awaitUrl(any, "\"message_type\":\"doc_add\"");
        awaitUrl(unset, "\"message_type\":\"doc_add\"");
        assertTrue(heard.contains("added"));
        // A page change on doc 1 reaches the unbound view, while the doc 0 view still holds only
        // its first URL.
        rs(any, "page_change_trigger", ",\"doc_id\":\"1\",\"page\":0");
        awaitUrl(any, "\"message_type\":\"page_change\"");
        idle();
        assertEquals(1, urls(pinned).size());

        // A second member joins the same room, so the active-user list should grow to two.
        Rooms.Member second = Rooms.enter("D5", "506");
        try {
            List<String> numbers = new ArrayList<>();
            // Re-sends user_active_req on each poll until the reply lists both members, because
            // the join arrives asynchronously.
            Rooms.await(() -> {
                rs(any, "user_active_req", "");
                String url = last(any);
                // Strips the bridge wrapper. js("") is the prefix plus ")", so its length minus
                // one is where the JSON starts, and the final ")" of the URL is dropped.
                JsonObject data = JsonParser.parseString(url.substring(js("").length() - 1, url.length() - 1)).getAsJsonObject().getAsJsonObject("data");
                numbers.clear();
                if (data != null && data.has("user_list")) data.getAsJsonArray("user_list").forEach(u -> numbers.add(u.getAsJsonObject().get("number").getAsString()));
                return numbers.size() == 2;
            });
            reply(any, "rs_receive", "\"message_type\":\"user_active_res\"");
            // The numbers are expected in join order.
            assertEquals(Arrays.asList("505", "506"), numbers);
        } finally {
            second.context.release();
        }
    }
}
