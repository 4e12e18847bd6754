/*
 * Plain record of one error entry; every field starts null.
 */
package com.bratatro.mooreader.Classes;

public class MooError {

    public Integer KEY_ID;
    public String USER_ID;
    public String ERROR_CODE;
    public String ERROR_MESSAGE;
    public String ERROR_LOCATION;
    public String ERROR_DATETIME;

}
