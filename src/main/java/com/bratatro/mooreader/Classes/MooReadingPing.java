/*
 * Plain record of one reading ping; numbers start at zero and most strings empty, but PING_ID,
 * USER_ID and READING_ID start null.
 */
package com.bratatro.mooreader.Classes;

public class MooReadingPing {

    public String PING_ID;
    public String USER_ID;
    public String READING_ID;
    public float PING_PROGRESS = 0.0f;
    public int PING_DURATION = 0;
    public String OCCURRED_AT = "";
    public float PING_LATITUDE = 0.0f;
    public float PING_LONGITUDE = 0.0f;
    public String PING_CFI = "";
    public String START_UTC_TIME = "";
    public int DATA_STATE = 0;
    public String SET_ID = "";
    public String USER_AGENT = "";
    public String LAST_SYNC_TIME = "";
}
