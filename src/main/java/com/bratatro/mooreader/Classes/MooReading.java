/*
 * Plain record of one reading of a book, covering progress, location, rating, counts and
 * timestamps. Every field is a boxed type or String with no initializer, so all start null;
 * unboxing an unset one, such as PROGRESS into a float, throws NullPointerException.
 */
package com.bratatro.mooreader.Classes;

public class MooReading {

    public Integer KEY_ID;
    public String USER_ID;
    public String BOOK_ID;
    public String READING_ID;
    public Float PROGRESS;
    public String CLOSING_REMARK;
    public String LOCATION_CFI;
    public Float POSITION;
    public String POSITION_UPDATE_AT;
    public Integer RATING;
    public Float AVERAGE_PERIOD_TIME;
    public Float ESTIMATED_TIME_LEFT;
    public String PERMALINK_URL;
    public Integer COMMENTS_COUNT;
    public Integer HIGHLIGHTS_COUNT;
    public String ENDED_AT;
    public String CREATED_AT;
    public String STARTED_AT;
    public Integer RECOMMENDED;
    public String PRIVATE;
    public String STATE;
    public String TOUCHED_AT;
    public Integer UPLOAD_ACTION;
    public Integer DURATION;

}
