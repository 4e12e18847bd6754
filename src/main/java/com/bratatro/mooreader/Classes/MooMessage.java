/*
 * Plain record of one stored message, including its link, button title and READ_FLAG; all fields
 * start null.
 */
package com.bratatro.mooreader.Classes;

public class
        MooMessage
{
    public Integer KEY_ID;
    public Integer MESSAGE_ID;
    public String  USER_ID;
    public String  MESSAGE_DATE;
    public String  MESSAGE_TITLE;
    public String  MESSAGE_DESC;
    public String  MESSAGE_CONTENT;
    public String  MESSAGE_LINK;
    public String  BUTTON_TITLE;
    public Integer READ_FLAG;

}
