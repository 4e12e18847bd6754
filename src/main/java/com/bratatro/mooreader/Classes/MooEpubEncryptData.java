package com.bratatro.mooreader.Classes;

/**
 * Plain holder for one encrypted-resource entry; every field stays null until assigned.
 */
public class
MooEpubEncryptData
{
    //#region //Constructor

    public MooEpubEncryptData()
    {
        //Default Constructor
    }

    //#endregion


    //#region //Property

    public String encryptedDataID;
    public String algorithm;
    public String cipherReferenceURI;
    public String retrievalMethodType;
    public String retrievalMethodURI;

    //#endregion
}
