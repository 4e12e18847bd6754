/*
 * Reader settings record; the int settings start at 0 and both strings empty.
 */
package com.bratatro.mooreader.Classes;

public class
        MooReaderInfo
{
    public int    theme       = 0;
    public int    orientation = 0;
    public int    fontSize    = 0;
    public int    layout      = 0;
    public String pagination  = "";
    public String pageVersion = "";
}
