/*
 * Singleton that parses a JSON reply into four public static fields: status, description, title
 * and reader URL.
 */
package com.bratatro.mooreader.Managers;

import org.json.JSONException;
import org.json.JSONObject;

public class MooBinBManager {


    public static String BinBStatus;
    public static String BinBDesc;
    public static String BinBTitle;
    public static String readerURL;


    private static MooBinBManager instance = new MooBinBManager();

    private MooBinBManager() {

    }
    public static MooBinBManager getInstance() {
        return instance;
    }

    /**
     * The fields are set in order. A missing key stops parsing, so earlier fields keep their new
     * values and later ones keep their old values.
     */
    public void parseBinBReaderInformation(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            BinBStatus = jsonObject.getString("status");
            BinBDesc = jsonObject.getString("desc");
            BinBTitle = jsonObject.getString("title");
            readerURL = jsonObject.getString("reader_url");
        } catch (JSONException ignore) {
        }
    }



}
