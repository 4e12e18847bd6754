/*
 * Runs the reader's page scripts in a real browser engine and checks what they report back over
 * the bridge. Each test writes a script, and run() inserts it into the chapter template together
 * with the file URI of the pagination assets, writes the page to a fresh temporary folder, has
 * Chromium load it headless and reads back the dumped DOM. Each bridge call is kept in the page as
 * a JSON array [name, arguments...] inside a text/plain script element, which run() collects in
 * document order; call() then picks one by name. The last dump stays in dom, so assertions on the
 * page's markup must follow run().
 */
package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reader's page scripts (assets/pagination) run in headless Chromium, since Robolectric's
 * WebView runs no JavaScript. The chapter page (test resource) loads them in MooDefine.JAVASCRIPT's
 * order with a stand-in Android bridge that keeps each call in the page; the test sends what the
 * reader sends after onPageFinished and reads the calls from the dumped DOM.
 */
public class PageScriptsTest {

    /**
     * Each run gets its own folder, so the page, the dump, the log and the browser profile never
     * carry over between runs or tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds only the latest run's dump, for checks on the page's markup and for failure messages.
     */
    private String dom;

    @Test
    public void paginationReportsPageCountAndBookmarkColumn() throws Exception {
        // As paginationWebView builds it for spine 0 with one bookmark on the second page.
        String options = "{\"device\":0,\"page_start_position\":0,\"font_size\":110,\"reader_layout\":0,"
                + "\"function_mode\":1,\"offset\":0,\"theme\":0,\"get_cfi\":false,\"jump_cfi\":\"\",\"jump_id\":\"\","
                + "\"bookmarks\":[{\"id\":\"b1\",\"cfi\":\"/4/4/1:0\"}],\"highlights\":[]}";
        // Gson quotes and escapes a Java String into a JS string literal, so the script receives
        // the options as text, as the reader sends them, rather than as the object literals the
        // other tests pass.
        JsonArray spineInfo = call(run("moo.paginationManager(" + new Gson().toJson(options) + ");"), "spineInfo");

        // Argument 1 is the page count, argument 2 the bookmark report as a JSON string.
        assertEquals(3, spineInfo.get(1).getAsInt());
        assertEquals("{\"bookmarks\":[{\"id\":\"b1\",\"position\":2}]}", spineInfo.get(2).getAsString());
    }

    @Test
    public void bookmarkCFIOfAPageLeadsBackToThatPage() throws Exception {
        // The first run must report the CFI at offset 1; the second feeds that CFI back as
        // jump_cfi and must land on offset 1 again, which makes a round trip.
        JsonArray current = call(run("moo.paginationManager({device: 0, reader_layout: 0, function_mode: 602,"
                + " offset: 1, get_cfi: true, bookmarks: [], highlights: []});"), "getCurrentCFI");
        // The argument is itself a JSON string, so it is parsed a second time.
        String cfi = parse(current.get(1).getAsString()).getAsJsonObject().get("cfi").getAsString();
        assertEquals("/4/4/1:0", cfi);

        JsonArray jump = call(run("moo.paginationManager({device: 0, reader_layout: 0, function_mode: 600,"
                + " jump_cfi: " + new Gson().toJson(cfi) + ", get_cfi: true, bookmarks: [], highlights: []});"), "jumpToOffset");
        assertEquals(1, jump.get(1).getAsInt());
    }

    @Test
    public void highlightOverASelectionReportsItsRangeCFIAndSpan() throws Exception {
        // The finger goes down before "quick" and moves to the end of "brown".
        List<JsonArray> calls = run("moo.paginationManager({device: 0, reader_layout: 0, function_mode: 602, offset: 0});"
                + " var text = document.querySelector('p').firstChild, r = document.createRange();"
                + " r.setStart(text, 4); r.setEnd(text, 5); var a = r.getClientRects()[0];"
                + " r.setStart(text, 14); r.setEnd(text, 15); var b = r.getClientRects()[0];"
                + " mooHighLight.androidStartHighlight('null', 'null', a.left + 1, (a.top + a.bottom) / 2);"
                + " mooHighLight.androidMoveSelection(b.right - 1, (b.top + b.bottom) / 2);"
                + " mooHighLight.highlightActionUp();"
                + " mooHighLight.ConvertSelectionToHighLight();");

        // Characters 4 to 5 and 14 to 15 of "The quick brown fox" are the boxes of the "q" and the
        // "n", and each point sits 1px inside its box, so the selection covers "quick brown",
        // which is chars 4 to 15, as the range CFI's two offsets show.
        JsonObject info = parse(call(calls, "getHighlightBasicInfo").get(1).getAsString()).getAsJsonObject();
        assertEquals("quick brown", info.get("text").getAsString());
        assertEquals("/4/2,/1:4,/1:15", call(calls, "getHighlightCFI").get(1).getAsString());
        String id = info.get("id").getAsString();
        // The dump is the message so a failure shows the page as it was; the highlight's id is
        // used both as id and as data-id on the span.
        assertTrue(dom, dom.contains("<p>The <span class=\"moo-highlight\" data-id=\"" + id + "\" id=\"" + id
                + "\">quick brown</span> fox"));
    }

    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    /** The one call of the bridge method name, as [name, arguments...]. */
    private static JsonArray call(List<JsonArray> calls, String name) {
        // A second call of the same name fails here with the full list, and none at all fails
        // below, so a test gets exactly one.
        JsonArray found = null;
        for (JsonArray call : calls) {
            if (call.get(0).getAsString().equals(name)) {
                assertEquals("calls of " + name + ": " + calls, null, found);
                found = call;
            }
        }
        assertTrue("no call of " + name + ": " + calls, found != null);
        return found;
    }

    /** Loads the chapter, runs script when it has loaded, and returns the bridge calls in order. */
    private List<JsonArray> run(String script) throws Exception {
        String page;
        try (InputStream in = getClass().getResourceAsStream("/pagescripts/chapter.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Path.toUri gives an existing directory a trailing slash, which is why the placeholder is
        // replaced together with its own slash.
        String assets = new File("src/main/assets/pagination").getAbsoluteFile().toPath().toUri().toString();
        page = page.replace("@ASSETS@/", assets).replace("@SCRIPT@", script);
        File dir = temp.newFolder(), html = new File(dir, "chapter.html");
        Files.write(html.toPath(), page.getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "dom.html"), log = new File(dir, "chromium.log");

        // A profile in the temporary folder keeps runs apart, the virtual time budget lets the
        // page's timers run for 3000 ms of virtual time before the dump, and --dump-dom writes the
        // DOM to standard output, which goes to dom.html.
        Process chromium = new ProcessBuilder(chromium(), "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--user-data-dir=" + new File(dir, "profile"), "--virtual-time-budget=3000",
                "--dump-dom", html.toPath().toUri().toString())
                .redirectOutput(out).redirectError(log).start();
        // The wall-clock limit is separate from the virtual one; on timeout the process is killed
        // and the test fails with Chromium's log.
        if (!chromium.waitFor(120, TimeUnit.SECONDS)) {
            chromium.destroyForcibly();
            fail("chromium did not finish: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        dom = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);

        List<JsonArray> calls = new ArrayList<>();
        // The non-greedy group stops at the first closing tag, so each call record is taken
        // separately.
        Matcher m = Pattern.compile("<script type=\"text/plain\" class=\"call\">(.*?)</script>").matcher(dom);
        while (m.find()) calls.add(parse(m.group(1)).getAsJsonArray());
        for (JsonArray call : calls) {
            // The page records script errors as calls named "error", so any of them fails the
            // test.
            if (call.get(0).getAsString().equals("error")) fail("script error: " + call);
        }
        // A dump without a closing html tag means Chromium did not deliver the page, and its log
        // goes into the message.
        assertTrue("chromium gave no page: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8),
                dom.contains("</html>"));
        return calls;
    }

    /** Debian's chromium (apt-get install chromium), which .ci/run installs. */
    private static String chromium() {
        // Every PATH entry is tried with both names in turn, and the first executable found is
        // used.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            for (String name : new String[]{"chromium", "chromium-browser"}) {
                if (new File(dir, name).canExecute()) return new File(dir, name).getPath();
            }
        }
        // fail throws, so the return below is never reached.
        fail("chromium is missing: apt-get install -y chromium");
        return null;
    }
}
