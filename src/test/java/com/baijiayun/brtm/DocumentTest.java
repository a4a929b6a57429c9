/*
 * Robolectric tests of the document view model across several members of one room, each entered
 * through the Rooms helper and released after the test. Room effects arrive asynchronously, so
 * each step waits with await until the flattened page list or a recorded event reaches the
 * expected state. Lists are compared as compact docId/index/pageId/page strings. These show how
 * whiteboard pages, paged documents and unpaged files are flattened and renumbered after adds and
 * deletes. Uploads go through the web API with temporary files, including a small zip whose notes
 * slides supply the remark text.
 */
package com.baijiayun.brtm;

import com.baijiahulian.common.networkv2.BJProgressCallback;
import com.baijiahulian.common.networkv2.HttpException;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.listener.BRTMDocumentListener;
import com.baijiayun.brtm.listener.IBRTMResponseCallback;
import com.baijiayun.brtm.models.BRTMUploadDocModel;
import com.baijiayun.brtm.models.doc.*;
import com.baijiayun.brtm.models.response.*;
import com.baijiayun.brtm.viewmodels.BRTMDocumentViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.baijiayun.brtm.Rooms.await;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    /**
     * Every member entered through in() is kept here so that release frees them all after the
     * test.
     */
    private final List<Rooms.Member> ms = new ArrayList<>();

    @After
    public void release() { for (Rooms.Member m : ms) m.context.release(); }

    @Test
    public void documentListFollowsRoom() throws Exception {
        // Member a makes the changes and member b observes them.
        Rooms.Member a = in("B7", "1"), b = in("B7", "2");
        List<String> ev = new ArrayList<>(), pc = new ArrayList<>(), dl = new ArrayList<>();
        b.context.setDocumentListener(new BRTMDocumentListener() {
            public void onAllDocumentsReceived(BRTMResRoomDocAllModel m) { ev.add("all"); }
            public void onDocumentAdded(BRTMResRoomDocAddModel m) { ev.add("add" + m.doc.id); }
            public void onDocumentUpdated(BRTMResRoomDocUpdateModel m) { ev.add("upd" + m.docId); }
            public void onDocumentDeleted(BRTMResRoomDocDelModel m) { ev.add("del" + m.docId); }
        });
        // Subscribing before any doc_all lets the first page change and list change be recorded.
        BRTMDocumentViewModel vm = b.context.getDocumentVM();
        vm.getObservableOfPageChange().subscribe(p -> pc.add(p.docId + "/" + p.page));
        vm.getObservableOfDocListChange().subscribe(dl::add);
        // Both members start with only whiteboard page 0 of doc 0.
        all(a, 1);
        all(b, 1);
        // A paged document of 2 pages gets id 1, giving 3 entries.
        a.context.getRoomServer().requestDocAdd(doc(true, 2));
        await(() -> list(b).size() == 3);
        // Doc 1's pages take flat positions 1 and 2, after the one whiteboard page.
        assertEquals("0/0/0/0 1/0/0/1 1/1/1/2", ls(b));
        // Index 1 of doc 1 is reported as flat page 2, that is 1 plus the one whiteboard page
        // before it.
        a.context.getRoomServer().requestPageChange("1", 1);
        await(() -> pc.size() == 2);
        assertEquals("1/2", pc.get(1));
        // The current page is kept as the initial page model.
        assertEquals(2, vm.getInitialPageModel().page);
        Rooms.Member c = in("B7", "3");
        List<String> cp = new ArrayList<>();
        vm(c).getObservableOfPageChange().subscribe(p -> cp.add(p.docId + "/" + p.page));
        // A member joining after the change gets 1/2 as its only page change.
        all(c, 3);
        assertEquals(Arrays.asList("1/2"), cp);
        // A raw doc_update_trigger sets doc 1's extra to page 1, step 1, and b hears upd1.
        a.context.getDocumentVM().sendJsCommand("{\"message_type\":\"doc_update_trigger\",\"doc_id\":\"1\",\"extra\":{\"page\":1,\"step\":1}}");
        await(() -> ev.contains("upd1"));
        // The extra's page 1 comes back as flat page 2, together with its step 1.
        BRTMResRoomPageChangeModel init = vm.getInitialPageModel("1");
        assertEquals(2, init.page);
        assertEquals(1, init.step);
        // Deleting doc 1 while it is current sends the page back to 0/0. The list-change stream
        // sees doc 0 from doc_all, then doc 1 on its add and again on its delete.
        a.context.getDocumentVM().requestDocumentDelete("1");
        await(() -> list(b).size() == 1);
        assertEquals(Arrays.asList("all", "add1", "upd1", "del1"), ev);
        assertEquals(Arrays.asList("0/0", "1/2", "0/0"), pc);
        assertEquals(Arrays.asList("0", "1", "1"), dl);
        assertEquals(1, vm.getDocAllRes().docList.size());
    }

    @Test
    public void docAllFlattensPagesAndDeleteRenumbers() throws Exception {
        Rooms.Member a = in("B7f", "1");
        all(a, 1);
        // A second whiteboard page is added first, so doc 0 holds indices 0 and 1.
        assertNull(vm(a).addPageToDocument("0"));
        a.context.getRoomServer().requestDocAdd(doc(true, 2));
        // The unpaged one-page document gets id 2, and its entry has pageId -1.
        a.context.getRoomServer().requestDocAdd(doc(false, 1));
        await(() -> list(a).size() == 5);
        Rooms.Member b = in("B7f", "2");
        all(b, 5);
        assertEquals("0/0/0/0 0/1/1/1 1/0/0/2 1/1/1/3 2/0/-1/4", ls(b));
        // Page URLs join urlPrefix and the 1-based page number, so the second page of doc 1 is
        // u_2.png.
        assertEquals("u_2.png", list(b).get(3).url);
        List<String> moved = new ArrayList<>();
        // Each page delete reports a flat page and a page id.
        vm(b).getObservableOfPageDelete().subscribe(p -> moved.add(p.page + "/" + p.pageId));
        // Deleting whiteboard index 0 should give one event with page 0 and id 1. The remaining
        // whiteboard page keeps pageId 1 but moves to index 0, and every later flat page shifts
        // down by one.
        assertNull(vm(a).deletePageFromDocument("0", 0));
        await(() -> list(b).size() == 4);
        assertEquals(Arrays.asList("0/1"), moved);
        assertEquals("0/0/1/0 1/0/0/1 1/1/1/2 2/0/-1/3", ls(b));
        vm(a).requestDocumentDelete("1");
        await(() -> list(b).size() == 2);
        // Deleting doc 1 closes the gap, and the unpaged document moves to flat page 1.
        assertEquals("0/0/1/0 2/0/-1/1", ls(b));
    }

    @Test
    public void whiteboardPagesCoolDownAndMaximum() throws Exception {
        Rooms.Member a = in("B8", "1");
        BRTMDocumentViewModel vm = vm(a);
        all(a, 1);
        // Each round waits out the cool-down and adds a page. An immediate second add is refused
        // with 3003, while the first add still lands.
        for (int n = 2; n <= 10; n++) {
            tick();
            assertNull(vm.addPageToDocument("0"));
            assertEquals(3003, vm.addPageToDocument("0").getCode());
            int size = n;
            await(() -> list(a).size() == size);
        }
        tick();
        // With 10 whiteboard pages, an add after the cool-down is refused with 3001.
        assertEquals(3001, vm.addPageToDocument("0").getCode());
        // A delete also starts the cool-down. Removing index 5 drops pageId 5, and higher ids keep
        // their values while the indices close up, so pageId 6 is now index 5.
        assertNull(vm.deletePageFromDocument("0", 5));
        assertEquals(3003, vm.deletePageFromDocument("0", 4).getCode());
        await(() -> list(a).size() == 9);
        assertEquals("0/0/0/0 0/1/1/1 0/2/2/2 0/3/3/3 0/4/4/4 0/5/6/5 0/6/7/6 0/7/8/7 0/8/9/8", ls(a));
    }

    @Test
    public void uploadsConvertsAndDeletesDocuments() throws Exception {
        Rooms.Member a = in("B9", "1"), b = in("B9", "2");
        BRTMDocumentViewModel vm = vm(a);
        all(a, 1);
        all(b, 1);
        AtomicReference<Object> up = new AtomicReference<>();
        BJProgressCallback<BRTMUploadDocModel> cb = new BJProgressCallback<BRTMUploadDocModel>() {
            public void onResponse(BRTMUploadDocModel r) { up.set(r); }
            public void onFailure(HttpException e) { up.set(e); }
        };
        // Refusals come back at once: 4000 for a missing file, 2001 for a pdf with animation
        // requested, and 2002 for a txt.
        assertEquals(4000, vm.uploadDocument("/no/such/x.pdf", false, cb).getCode());
        assertEquals(2001, vm.uploadDocument(file(".pdf", new byte[1]).getPath(), true, cb).getCode());
        assertEquals(2002, vm.uploadDocument(file(".txt", new byte[1]).getPath(), false, cb).getCode());
        // The two-slide pptx is accepted, and the upload model arrives in the callback.
        assertNull(vm.uploadDocument(file(".pptx", pptx()).getPath(), false, cb));
        BRTMUploadDocModel ppt = got(up);
        assertEquals("pptx", ppt.fext);
        AtomicReference<Object> r = new AtomicReference<>();
        // Conversion progress for this file is expected to be 100 right away.
        vm.requestDocumentTransferProgress(ppt.fileId, into(r));
        assertEquals(100, ((BRTMDocTranslateProgressModel) got(r)).progress);
        // Requesting the converted document adds it to the room as a paged document of 2 pages,
        // which b sees as two more entries.
        vm.requestTransferredDocument(ppt, into(r));
        BRTMDocumentModel doc = got(r);
        assertTrue(doc.pageInfoModel.isDoc);
        assertEquals(2, doc.pageInfoModel.totalPages);
        await(() -> list(b).size() == 3);
        // The new document's id is read from b's list rather than assumed.
        String pptId = list(b).get(1).docId;
        assertEquals("0/0/0/0 " + pptId + "/0/0/1 " + pptId + "/1/1/2", ls(b));
        // The image upload becomes a one-page document whose entry URL is the uploaded url.
        assertNull(vm.uploadDocument(file(".png", new byte[8]).getPath(), false, cb));
        BRTMUploadDocModel png = got(up);
        vm.requestTransferredDocument(png, into(r));
        assertEquals(1, ((BRTMDocumentModel) r.get()).pageInfoModel.totalPages);
        await(() -> list(b).size() == 4);
        assertEquals(png.url, list(b).get(3).url);
        // The remarks are the texts of the zip's notes slides, in slide order.
        vm.requestDocumentRemark(pptId, into(r));
        assertEquals(Arrays.asList("n1", "n2"), ((BRTMRemarkInfoModel) got(r)).remarks);
        // After the pptx is deleted, the image entry moves to flat position 1 on both members.
        vm.requestDocumentDelete(pptId);
        await(() -> list(a).size() == 2 && list(b).size() == 2);
        assertEquals(png.url, list(a).get(1).url);
    }

    private Rooms.Member in(String room, String number) throws Exception {
        Rooms.Member m = Rooms.enter(room, number);
        ms.add(m);
        return m;
    }

    private static BRTMDocumentViewModel vm(Rooms.Member m) { return m.context.getDocumentVM(); }

    private static List<BRTMDocModel> list(Rooms.Member m) { return vm(m).getDocumentList(null); }

    /**
     * Creates the view model first so it sees the doc_all reply, then waits for the expected
     * number of entries.
     */
    private static void all(Rooms.Member m, int size) {
        vm(m);
        m.context.getRoomServer().requestDocAllReq();
        await(() -> list(m).size() == size);
    }

    /** Waits out the 500 ms cool-down (the view model reads the real clock). */
    private static void tick() throws InterruptedException { Thread.sleep(510); }

    /**
     * Joins the entries as docId/index/pageId/page separated by spaces. substring(1) drops the
     * leading space, so the list must not be empty.
     */
    private static String ls(Rooms.Member m) {
        StringBuilder sb = new StringBuilder();
        for (BRTMDocModel d : list(m)) sb.append(" ").append(d.docId).append("/").append(d.index).append("/").append(d.pageId).append("/").append(d.page);
        return sb.substring(1);
    }

    /**
     * A room document with the given paging flag and page count, URLs prefixed u, and an empty
     * extra.
     */
    private static BRTMDocumentModel doc(boolean paged, int pages) {
        BRTMDocumentModel d = new BRTMDocumentModel();
        d.pageInfoModel = new BRTMDocumentModel.BRTMDocPageInfoModel();
        d.pageInfoModel.isDoc = paged;
        d.pageInfoModel.totalPages = pages;
        d.pageInfoModel.urlPrefix = "u";
        d.extraModel = new BRTMDocExtraModel();
        return d;
    }

    /**
     * Clears r first so that got() waits for this call's result and not an earlier one; both
     * success and failure land in r.
     */
    private static <T> IBRTMResponseCallback<T> into(AtomicReference<Object> r) {
        r.set(null);
        return new IBRTMResponseCallback<T>() {
            public void onResponse(T t) { r.set(t); }
            public void onFailure(BRTMError e) { r.set(e); }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T got(AtomicReference<Object> r) {
        await(() -> r.get() != null);
        return (T) r.getAndSet(null);
    }

    private static File file(String ext, byte[] bytes) throws Exception {
        // deleteOnExit removes the temporary file when the JVM exits.
        File f = File.createTempFile("doc", ext);
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Builds a small zip holding two slide entries and two notes slide entries, each with one a:t
     * text. For example, ppt/notesSlides/notesSlide1.xml holds n1.
     */
    private static byte[] pptx() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) {
            String[][] parts = {{"slides/slide1", ""}, {"slides/slide2", ""}, {"notesSlides/notesSlide1", "n1"}, {"notesSlides/notesSlide2", "n2"}};
            for (String[] p : parts) {
                z.putNextEntry(new ZipEntry("ppt/" + p[0] + ".xml"));
                z.write(("<p:sld><a:p><a:r><a:t>" + p[1] + "</a:t></a:r></a:p></p:sld>").getBytes("UTF-8"));
            }
        }
        return o.toByteArray();
    }
}
