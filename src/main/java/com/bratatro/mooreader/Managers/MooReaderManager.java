package com.bratatro.mooreader.Managers;

import com.bratatro.mooreader.Classes.MooCFI;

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

    public static MooReaderManager getInstance() {
        return instance;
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
