package com.bratatro.mooreader.Managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.webkit.WebView;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookWeights;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooEpubSpineSource;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.Classes.MooReadingPing;
import com.bratatro.mooreader.DBHelper;
import com.bratatro.mooreader.ReaderActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The reader's state and settings for the open book, shared by ReaderActivity and the managers
 * that load and serve its pages.
 */
public class MooReaderManager {

    private static final MooReaderManager instance = new MooReaderManager();

    // Page and frame sizes in the pages' own (JavaScript) pixels.
    public static int screenWidthJS = 0;
    public static int screenHeightJS = 0;
    public static int fixedLayoutFrameWidth = 0;
    public static int fixedLayoutFrameHeight = 0;

    // 0 single column, 1 double column, 2 scroll
    public int readerLayout = 0;
    public int bookInitOrientation = 0;
    public boolean afterLollipop = true;
    public boolean keyPairLost = false;
    // Folder of the open book's content, ending in "/"; the local server serves files under it.
    public String bookRootURL = "";
    public String baseURL = "";

    // The layout and font size the reader switches to when the settings popup closes.
    public int readerLayoutChanged = 0;
    public int readerFontSize = MooDefine.DEFAULT_FONT_SIZE;
    public int readerFontSizeChanged = MooDefine.DEFAULT_FONT_SIZE;
    // MooDefine.THEME_*; fixed layout fit MooDefine.FIXEDLAYOUT_FIT_WIDTH / _HEIGHT
    public int readerTheme = MooDefine.THEME_DEFAULT;
    public int readerFitType = MooDefine.FIXEDLAYOUT_FIT_WIDTH;
    // Gap between columns in the pages' pixels; MooDefine.*_COLUMN_GAP by device and layout.
    public int readerColumnGap = MooDefine.PHONE_SINGLE_COLUMN_GAP;
    // Window brightness 0..1; 0 keeps the system's.
    public float readerBrightness = 0;
    // Share of the book read, 0..1.
    public float readerProgress = 0;
    // Fixed-layout scroll in landscape: each row holds two pages.
    public boolean isDoubleScroll = false;

    // Last reading position (loadReadingInfo), and the CFIs the pages reported for the current and
    // next page (getCurrentCFI, getNextCFI); the last entry is the newest.
    public MooCFI currentCFI = new MooCFI();
    public ArrayList<MooCFI> CFIList = new ArrayList<MooCFI>();
    public ArrayList<MooCFI> nextCFIList = new ArrayList<MooCFI>();
    public ArrayList<MooPagination> paginationFromDB = new ArrayList<MooPagination>();

    public int screenWidthJSPortrait = 0, screenHeightJSPortrait = 0;
    public int screenWidthJSLandscape = 0, screenHeightJSLandscape = 0;

    // Rows of the fixed-layout scroll reader loaded in its page (inclusive).
    public static int fixedLayoutScrollRangeStart = 0;
    public static int fixedLayoutScrollRangeEnd = 0;
    // A scroll the page asks for once it has drawn (API < 18 PictureListener).
    public static boolean webviewNeedScroll = false;
    public static int webviewScrollPosition = 0;
    public static int webviewScrollPositionJS = 0;
    // Width of one page, in device and page pixels; MooDefine.SCROLL_METHOD_*.
    public static int pageWidth = 0;
    public static int pageWidthJS = 0;
    public static int scrollMethod = MooDefine.SCROLL_METHOD_JAVASCRIPT;

    private ReaderActivity readerActivity;
    private Context context;
    private DBHelper dbHelper;
    private MooBookItem currentBook = new MooBookItem();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private ArrayList<MooPagination> doubleScrollList = new ArrayList<MooPagination>();
    // Start of the reading time the next ping reports.
    private String pingStartTime = MooSystemManager.currentTime();

    private MooReaderManager() {
    }

    public static MooReaderManager getInstance() {
        return instance;
    }

    public void initMooReaderManager(ReaderActivity activity) {
        this.readerActivity = activity;
        this.context = activity;
        this.dbHelper = new DBHelper(activity);
        this.afterLollipop = Build.VERSION.SDK_INT >= 21;
        this.pingStartTime = MooSystemManager.currentTime();
    }

    /**
     * Opens the book on a worker thread: unzips its EPUB when the folder is not there yet, then parses
     * (and for an encrypted book decrypts) it. A book without encryption.xml, like a preview, is read
     * as plain text. False when it cannot be read; keyPairLost tells when its key was the reason.
     */
    public boolean prepareBook(MooBookItem book) {
        currentBook = book;
        keyPairLost = false;
        File bookDir = new File(context.getFilesDir(), book.BookFile);
        if (!new File(bookDir, "META-INF/container.xml").exists()
                && new File(context.getFilesDir(), book.EpubFile).isFile()) {
            epubManager.unzipEpub(book);
        }

        MooBookItem opened;
        if (book.isPreviewBook || !new File(bookDir, "META-INF/encryption.xml").exists()) {
            opened = epubManager.openPreviewEpub(book, MooUserManager.getInstance());
        } else {
            opened = epubManager.openEpub(book, MooUserManager.getInstance());
        }
        if (opened == null || epubManager.spineSourceList.size() == 0) return false;

        bookRootURL = bookDir.getPath() + "/" + epubManager.getContentRootPath();
        baseURL = "file://" + bookRootURL;
        bookInitOrientation = systemManager.getOrientation();
        readerColumnGap = systemManager.isTablet() ? MooDefine.TABLET_SINGLE_COLUMN_GAP : MooDefine.PHONE_SINGLE_COLUMN_GAP;
        CFIList.clear();
        nextCFIList.clear();
        return true;
    }

    /** Font size, theme, layout and brightness of the user (USER_OPTION); the defaults when none are stored. */
    public boolean loadReaderInfo() {
        boolean result = false;
        readerFontSize = MooDefine.DEFAULT_FONT_SIZE;
        readerTheme = MooDefine.THEME_DEFAULT;
        readerLayout = MooDefine.LAYOUT_SINGLE_COLUMN;
        readerBrightness = 0;
        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                    "select READER_FONT_SIZE, READER_THEME, READER_VIEW_LAYOUT, READER_BRIGHTNESS from USER_OPTION where USER_ID = ?",
                    new String[]{String.valueOf(MooUserManager.UserId)});
            if (cursor.moveToFirst()) {
                readerFontSize = cursor.getInt(0);
                readerTheme = cursor.getInt(1);
                readerLayout = cursor.getInt(2);
                readerBrightness = cursor.getFloat(3);
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        readerLayoutChanged = readerLayout;
        readerFontSizeChanged = readerFontSize;
        return result;
    }

    private void updateUserOption(String column, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Float) values.put(column, (Float) value);
        else values.put(column, (Integer) value);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.update("USER_OPTION", values, "USER_ID = ?", new String[]{String.valueOf(MooUserManager.UserId)}) == 0) {
            values.put("USER_ID", String.valueOf(MooUserManager.UserId));
            db.insert("USER_OPTION", null, values);
        }
    }

    public void updateReaderInfo() {
        updateUserOption("READER_FONT_SIZE", readerFontSize);
        updateUserOption("READER_VIEW_LAYOUT", readerLayout);
    }

    public void updateReaderTheme() {
        updateUserOption("READER_THEME", readerTheme);
    }

    public void updateReaderBrightness(float brightness) {
        readerBrightness = brightness;
        updateUserOption("READER_BRIGHTNESS", brightness);
    }

    /** The last reading position of the book (USER_READING.LOCATION_CFI, else the library's). */
    public boolean loadReadingInfo() {
        String location = null;
        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                    "select LOCATION_CFI from USER_READING where USER_ID = ? and READING_ID = ?",
                    new String[]{String.valueOf(MooUserManager.UserId), currentBook.READING_ID});
            if (cursor.moveToFirst()) location = cursor.getString(0);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (location == null || location.equals("") || location.equals("null")) location = currentBook.LOCATION_CFI;
        MooCFI cfi = parseCFI(location);
        if (cfi == null) return false;
        currentCFI = cfi;
        return true;
    }

    /** Keeps the reading position (a CFI from CFIList) and progress for the next opening. */
    public void updateReadingInfo(String CFIString) {
        ContentValues values = new ContentValues();
        values.put("LOCATION_CFI", CFIString);
        values.put("PROGRESS", readerProgress);
        values.put("POSITION_UPDATED_AT", MooSystemManager.currentTime());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = new String[]{String.valueOf(MooUserManager.UserId), currentBook.READING_ID};
        if (db.update("USER_READING", values, "USER_ID = ? and READING_ID = ?", args) == 0) {
            values.put("USER_ID", args[0]);
            values.put("READING_ID", args[1]);
            values.put("BOOK_ID", currentBook.BookID);
            db.insert("USER_READING", null, values);
        }
        currentBook.LOCATION_CFI = CFIString;
    }

    /**
     * Stores a reading ping (progress, time read since the last one, position) for the sync to
     * upload, and keeps the position for the next opening.
     */
    public void updateLocalReadingPing(float progress) {
        String cfi = CFIList.size() > 0 ? CFIList.get(CFIList.size() - 1).localCFI : currentBook.LOCATION_CFI;
        MooReadingPing ping = new MooReadingPing();
        ping.READING_ID = currentBook.READING_ID;
        ping.PING_ID = java.util.UUID.randomUUID().toString();
        ping.PING_PROGRESS = progress;
        ping.PING_DURATION = systemManager.getTimeDurationFromNow(pingStartTime);
        ping.PING_CFI = cfi;
        ping.START_UTC_TIME = pingStartTime;
        pingStartTime = MooSystemManager.currentTime();

        systemManager.copyReadingPingList.clear();
        systemManager.copyReadingPingList.add(ping);
        systemManager.insertUserReadingPing();
        systemManager.copyReadingPingList.clear();

        if (cfi != null && !cfi.equals("")) updateReadingInfo(cfi);
    }

    /** A page that reports the screen size in page pixels to the bridge: Android.getScreen. */
    public String screenInfoHtml() {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<script>function getScreen(orientation){Android.getScreen(window.innerWidth, window.innerHeight, orientation);}</script>"
                + "</head><body></body></html>";
    }

    /** Frame of one fixed-layout page in page pixels, from the screen, the layout and the fit. */
    public void fixedLayout_setFrameSize() {
        if (readerLayout == MooDefine.LAYOUT_SCROLL) {
            int width = isDoubleScroll ? screenWidthJS / 2 : screenWidthJS;
            if (readerFitType == MooDefine.FIXEDLAYOUT_FIT_HEIGHT) {
                fixedLayoutFrameHeight = screenHeightJS;
                fixedLayoutFrameWidth = screenHeightJS * 3 / 4;
            } else {
                fixedLayoutFrameWidth = width;
                fixedLayoutFrameHeight = width * 4 / 3;
            }
        } else {
            fixedLayoutFrameWidth = (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) ? screenWidthJS / 2 : screenWidthJS;
            fixedLayoutFrameHeight = screenHeightJS;
        }
    }

    /**
     * Pages of the fixed-layout pager: one spine each, or in the double layout the first spine alone
     * and then pairs; a book's own copy ends with an empty page, the finish page. Right-to-left books
     * run backwards, the book's first page last.
     */
    public ArrayList<MooPagination> fixedLayout_generatePagination() {
        ArrayList<MooPagination> list = (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) ? pairSpines() : new ArrayList<MooPagination>();
        if (readerLayout != MooDefine.LAYOUT_DOUBLE_COLUMN) {
            for (int i = 0; i < epubManager.spineSourceList.size(); i++) {
                MooPagination page = new MooPagination();
                page.centerSpine = i;
                list.add(page);
            }
        }
        if (!currentBook.isPreviewBook) list.add(new MooPagination());
        if (epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL) java.util.Collections.reverse(list);
        return list;
    }

    /** Rows of the landscape fixed-layout scroll reader: the first spine alone, then pairs. */
    public ArrayList<MooPagination> fixedLayout_generateScrollDoublePagination() {
        doubleScrollList = pairSpines();
        return doubleScrollList;
    }

    private ArrayList<MooPagination> pairSpines() {
        ArrayList<MooPagination> list = new ArrayList<MooPagination>();
        int count = epubManager.spineSourceList.size();
        boolean rtl = epubManager.bookDirection == MooDefine.BOOK_DIRECTION_RTL;
        for (int i = 0; i < count; i += (i == 0 ? 1 : 2)) {
            MooPagination page = new MooPagination();
            if (i == 0 || i + 1 >= count) {
                page.centerSpine = i;
            } else {
                page.leftSpine = rtl ? i + 1 : i;
                page.rightSpine = rtl ? i : i + 1;
            }
            list.add(page);
        }
        return list;
    }

    /** The rows around a spine, as the JSON array appendSpineByRange takes; sets the range. */
    public String fixedLayout_getIFrameContentByRange(int spine) {
        setScrollRange(spine, epubManager.spineSourceList.size());
        JSONArray rows = new JSONArray();
        MooFixedLayoutLoader loader = new MooFixedLayoutLoader(context, currentBook);
        try {
            for (int i = fixedLayoutScrollRangeStart; i <= fixedLayoutScrollRangeEnd; i++) {
                rows.put(new JSONObject().put("position", i).put("content_center", loader.fixedLayout_loadScrollContent(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows.toString();
    }

    /** As fixedLayout_getIFrameContentByRange, for the double rows, around the row of a spine. */
    public String fixedLayout_getIFrameDoubleContentByRange(int spine) {
        int row = 0;
        for (int i = 0; i < doubleScrollList.size(); i++) {
            MooPagination p = doubleScrollList.get(i);
            if (p.centerSpine == spine || p.leftSpine == spine || p.rightSpine == spine) row = i;
        }
        setScrollRange(row, doubleScrollList.size());
        JSONArray rows = new JSONArray();
        MooFixedLayoutLoader loader = new MooFixedLayoutLoader(context, currentBook);
        try {
            for (int i = fixedLayoutScrollRangeStart; i <= fixedLayoutScrollRangeEnd; i++) {
                rows.put(doubleRow(loader, i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows.toString();
    }

    private JSONObject doubleRow(MooFixedLayoutLoader loader, int row) throws JSONException {
        MooPagination p = doubleScrollList.get(row);
        JSONObject json = new JSONObject().put("position", row);
        if (p.centerSpine != -1) {
            json.put("content_center", loader.fixedLayout_loadScrollContent(p.centerSpine));
        } else {
            json.put("content_left", loader.fixedLayout_loadDoubleContent(p.leftSpine, 0));
            json.put("content_right", loader.fixedLayout_loadDoubleContent(p.rightSpine, 1));
        }
        return json;
    }

    private void setScrollRange(int row, int rowCount) {
        int range = MooDefine.FIXEDLAYOUT_SCROLL_CONTENT_RANGE;
        fixedLayoutScrollRangeStart = Math.max(0, Math.min(row - range / 2, rowCount - range));
        fixedLayoutScrollRangeEnd = Math.min(rowCount - 1, fixedLayoutScrollRangeStart + range - 1);
    }

    /**
     * Puts the page's scripts and styles (MooDefine) into a chapter and loads it with the local
     * server's address of the chapter as base, so its links, images and fonts come from the server.
     */
    public void loadBookSpine(WebView webView, int spine) {
        MooEpubSpineSource source = epubManager.spineSourceList.get(spine);
        String content = source.content;
        if (content == null || content.equals("")) content = epubManager.loadHtmlInString(source.href);
        String tags = MooDefine.BASIC_CSS + MooDefine.READMOOSTYLE_CSS
                + ((readerLayout == MooDefine.LAYOUT_SCROLL) ? MooDefine.SCROLL_CSS : MooDefine.PAGINATION_CSS)
                + MooDefine.JAVASCRIPT;
        webView.loadDataWithBaseURL(MooServerManager.getInstance().localHostURL() + source.href, withHeadTags(content, tags), "text/html", "utf-8", null);
    }

    private static String withHeadTags(String html, String tags) {
        int head = html.toLowerCase(Locale.US).indexOf("</head>");
        return (head < 0) ? tags + html : html.substring(0, head) + tags + html.substring(head);
    }

    /**
     * The frame page of the fixed-layout readers, with the page scripts: one row in the pager, and
     * in the scroll reader a row per spine (or pair) with the rows around a spine filled in.
     */
    public void loadFixedLayoutStructure(WebView webView, int position) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/>")
                .append(MooDefine.BASIC_CSS).append(MooDefine.JAVASCRIPT).append("</head><body><script>")
                .append("fixedLayout.frameHeight=").append(fixedLayoutFrameHeight).append(";");
        if (readerLayout == MooDefine.LAYOUT_SCROLL) {
            // every row, so the page is as long as the book; then the rows around the spine filled
            int rows = isDoubleScroll ? doubleScrollList.size() : epubManager.spineSourceList.size();
            String content = isDoubleScroll ? fixedLayout_getIFrameDoubleContentByRange(position) : fixedLayout_getIFrameContentByRange(position);
            html.append("fixedLayout.row(").append(rows - 1).append(");appendSpineByRange(").append(fixedLayoutScrollRangeStart).append(",")
                    .append(fixedLayoutScrollRangeEnd).append(",").append(content).append(");");
        }
        html.append("</script></body></html>");
        webView.loadDataWithBaseURL(MooServerManager.getInstance().localHostURL(), html.toString(), "text/html", "utf-8", null);
    }

    /** Fills the pager page's frame with one spine; -1 (the finish page) stays empty. */
    public void loadFixedLayoutCenterContent(WebView webView, int spine) {
        if (spine < 0) return;
        try {
            JSONObject json = new JSONObject().put("position", 0)
                    .put("content_center", new MooFixedLayoutLoader(context, currentBook).fixedLayout_loadContent(spine));
            webView.loadUrl("javascript:appendSpine(" + json.toString() + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Fills the pager page's two frames with a pair of spines. */
    public void loadFixedLayoutLeftRightContent(WebView webView, int leftSpine, int rightSpine) {
        MooFixedLayoutLoader loader = new MooFixedLayoutLoader(context, currentBook);
        try {
            JSONObject json = new JSONObject().put("position", 0)
                    .put("content_left", loader.fixedLayout_loadDoubleContent(leftSpine, 0))
                    .put("content_right", loader.fixedLayout_loadDoubleContent(rightSpine, 1));
            webView.loadUrl("javascript:appendSpine(" + json.toString() + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The pagination is kept per book, font size, layout and screen (USER_READERS).
    private String[] paginationKey() {
        return new String[]{String.valueOf(MooUserManager.UserId), currentBook.BookID, String.valueOf(readerFontSize),
                String.valueOf(readerLayout), String.valueOf(systemManager.getOrientation()), screenWidthJS + "x" + screenHeightJS};
    }

    private static final String PAGINATION_WHERE = "USER_ID = ? and BOOK_ID = ? and FONT_SIZE = ? and READER_LAYOUT = ? and IS_LANDSCAPE = ? and PAGE_VERSION = ?";

    public void insertReaderPagination(ArrayList<MooPagination> paginationList) {
        JSONArray pages = new JSONArray();
        try {
            for (MooPagination p : paginationList) {
                pages.put(new JSONObject().put("left", p.leftSpine).put("right", p.rightSpine).put("center", p.centerSpine)
                        .put("column", p.leftColumnPosition).put("second", p.secondWebView));
            }
        } catch (JSONException e) {
            return;
        }
        String[] key = paginationKey();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("USER_READERS", PAGINATION_WHERE, key);
        ContentValues values = new ContentValues();
        values.put("USER_ID", key[0]);
        values.put("BOOK_ID", key[1]);
        values.put("FONT_SIZE", readerFontSize);
        values.put("READER_LAYOUT", readerLayout);
        values.put("IS_LANDSCAPE", Integer.parseInt(key[4]));
        values.put("PAGE_VERSION", key[5]);
        values.put("PAGINATION", pages.toString());
        db.insert("USER_READERS", null, values);
    }

    public boolean loadReaderPagination() {
        paginationFromDB = new ArrayList<MooPagination>();
        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select PAGINATION from USER_READERS where " + PAGINATION_WHERE, paginationKey());
            if (cursor.moveToFirst()) {
                JSONArray pages = new JSONArray(cursor.getString(0));
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject json = pages.getJSONObject(i);
                    MooPagination p = new MooPagination();
                    p.leftSpine = json.getInt("left");
                    p.rightSpine = json.getInt("right");
                    p.centerSpine = json.getInt("center");
                    p.leftColumnPosition = json.getInt("column");
                    p.secondWebView = json.getBoolean("second");
                    paginationFromDB.add(p);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paginationFromDB.size() > 0;
    }

    public ArrayList<MooBookWeights> loadBookWeights() {
        epubManager.loadBookWeightsFromDB();
        return epubManager.bookWeightsList;
    }

    /**
     * A page reports where it starts: {"cfi": path in the chapter, "parent_cfi", "text"} (or "" for
     * a fixed-layout page, which starts at its spine). Kept as the newest entry of CFIList, with the
     * full CFI "/<spine step of the package>/<(spine + 1) * 2>!<path>" in localCFI.
     */
    public void getCurrentCFI(String jsonCFI, int spine, String title) {
        CFIList.add(cfiFromPage(jsonCFI, spine, title));
    }

    /** Where the next page starts, reported as for getCurrentCFI. */
    public void getNextCFI(String jsonCFI) {
        int spine = CFIList.size() > 0 ? CFIList.get(CFIList.size() - 1).spine : 0;
        nextCFIList.add(cfiFromPage(jsonCFI, spine, ""));
    }

    private MooCFI cfiFromPage(String jsonCFI, int spine, String title) {
        MooCFI cfi = new MooCFI();
        cfi.spine = spine;
        cfi.title = title;
        if (jsonCFI != null && jsonCFI.trim().startsWith("{")) {
            try {
                JSONObject json = new JSONObject(jsonCFI);
                cfi.CFI = json.optString("cfi", "");
                cfi.parentCFI = json.optString("parent_cfi", "");
                cfi.text = json.optString("text", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (jsonCFI != null) {
            cfi.CFI = jsonCFI;
        }
        cfi.localCFI = "/" + epubManager.spineCFI + "/" + ((spine + 1) * 2) + "!" + cfi.CFI;
        cfi.severCFI = cfi.localCFI;
        return cfi;
    }

    /**
     * Bookmarks the page the reader shows (the newest CFI), unless it has one already. Its id is
     * the CFI until the sync gives it the server's; DATA_STATE_APPEND marks it for upload.
     */
    public boolean addCurrentBookmark() {
        if (CFIList.size() == 0) return false;
        MooCFI cfi = CFIList.get(CFIList.size() - 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = new String[]{String.valueOf(MooUserManager.UserId), currentBook.READING_ID, cfi.localCFI};
        Cursor cursor = db.rawQuery("select BOOKMARK_ID from USER_BOOKMARKS where USER_ID = ? and READING_ID = ? and LOCATOR_CFI = ? and DATA_STATE != 3", args);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        if (exists) return false;

        ContentValues values = new ContentValues();
        values.put("USER_ID", args[0]);
        values.put("READING_ID", args[1]);
        values.put("BOOKMARK_ID", cfi.localCFI);
        values.put("POSITION", readerProgress);
        values.put("CONTENT", cfi.text);
        values.put("BOOKMARKED_AT", MooSystemManager.currentTime());
        values.put("DEVICE", systemManager.getDeviceName());
        values.put("LOCATOR_TITLE", cfi.title);
        values.put("LOCATOR_CFI", cfi.localCFI);
        values.put("LOCATOR_TEXT", cfi.text);
        values.put("LOCATOR_POSITION", readerProgress);
        values.put("LOCATOR_SPINE", cfi.spine);
        values.put("DATA_STATE", MooDefine.DATA_STATE_APPEND);
        return db.insert("USER_BOOKMARKS", null, values) != -1;
    }

    /** The bookmark addCurrentBookmark made: the newest CFI, with the bookmark's id. */
    public MooCFI getCurrentBookmarkCFI() {
        MooCFI last = CFIList.get(CFIList.size() - 1);
        MooCFI cfi = parseCFI(last.localCFI);
        cfi.CFI_ID = last.localCFI;
        cfi.title = last.title;
        return cfi;
    }

    /** A bookmark never uploaded is dropped; an uploaded one is marked for deletion on the server. */
    public void deleteCurrentBookmark(String bookmarkID) {
        deleteOrMark("USER_BOOKMARKS", "DATA_STATE", "BOOKMARK_ID", bookmarkID);
    }

    /** Stores a highlight (and its note) the page made; UPDATE_MARK DATA_STATE_APPEND marks it for upload. */
    public void addCurrentHighlight(MooHighLights highlight) {
        ContentValues values = new ContentValues();
        values.put("USER_ID", highlight.USER_ID);
        values.put("BOOK_ID", highlight.BOOK_ID);
        values.put("READING_ID", highlight.READING_ID);
        values.put("HILITE_ID", highlight.HILITE_ID);
        values.put("ANNOTATION", highlight.ANNOTATION);
        values.put("CONTENT", highlight.MARK_TEXT);
        values.put("HIGHLIGHTED_AT", MooSystemManager.currentTime());
        values.put("MARK_CFI", highlight.MARK_CFI);
        values.put("MARK_TEXT", highlight.MARK_TEXT);
        values.put("MARK_SPINE", highlight.MARK_SPINE);
        values.put("POSITION", readerProgress);
        values.put("UPDATE_MARK", MooDefine.DATA_STATE_APPEND);
        dbHelper.getWritableDatabase().insert("USER_HILITES", null, values);
    }

    public void deleteCurrentHighlight(MooHighLights highlight) {
        deleteOrMark("USER_HILITES", "UPDATE_MARK", "HILITE_ID", highlight.HILITE_ID);
    }

    private void deleteOrMark(String table, String stateColumn, String idColumn, String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] args = new String[]{String.valueOf(MooUserManager.UserId), currentBook.READING_ID, id};
        String where = "USER_ID = ? and READING_ID = ? and " + idColumn + " = ?";
        db.delete(table, where + " and " + stateColumn + " = " + MooDefine.DATA_STATE_APPEND, args);
        ContentValues values = new ContentValues();
        values.put(stateColumn, MooDefine.DATA_STATE_REMOVE);
        db.update(table, values, where, args);
    }

    public boolean haveNetworkConnection() {
        return systemManager.haveNetworkConnection();
    }

    /** The device and app a feedback comes from. */
    public String getAndroidDeviceInfo() {
        return systemManager.getUserAgent();
    }

    /** A server time "yyyy-MM-ddTHH:mm:ssZ" (UTC) as local "yyyy/MM/dd HH:mm"; "" when it is not one. */
    public String parseTimeString(String utcTime) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utc.parse(utcTime);
            return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /** Seconds read as "H 小時 M 分鐘". */
    public String parseTimeDuration(int seconds) {
        return (seconds / 3600) + " 小時 " + (seconds % 3600 / 60) + " 分鐘";
    }

    /** Forgets the closed book. */
    public void clear() {
        CFIList.clear();
        nextCFIList.clear();
        paginationFromDB.clear();
        doubleScrollList.clear();
        currentCFI = new MooCFI();
        readerProgress = 0;
        isDoubleScroll = false;
        bookRootURL = "";
        baseURL = "";
        currentBook = new MooBookItem();
    }

    /**
     * Parses a CFI such as "epubcfi(/6/4[chap01]!/4/2/1:0)": the step after /6 gives the spine index
     * (/2 is spine 0), and the path after "!" is the position in that spine's document.
     * Returns null when the string is not of that form.
     */
    public MooCFI parseCFI(String CFIString) {
        if (CFIString == null) return null;
        String cfi = CFIString.trim();
        if (cfi.startsWith("epubcfi(")) cfi = cfi.substring("epubcfi(".length());
        if (cfi.endsWith(")")) cfi = cfi.substring(0, cfi.length() - 1);
        int bang = cfi.indexOf('!');
        String[] steps = (bang < 0 ? cfi : cfi.substring(0, bang)).split("/");
        if (steps.length < 3) return null;
        try {
            int step = Integer.parseInt(steps[2].replaceAll("\\[.*\\]", ""));
            MooCFI result = new MooCFI();
            result.spine = step / 2 - 1;
            result.CFI = bang < 0 ? "" : cfi.substring(bang + 1);
            result.localCFI = result.CFI;
            result.severCFI = CFIString;
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
