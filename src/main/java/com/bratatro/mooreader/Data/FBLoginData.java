/*
 * Gson model for a login response holding an access token and agreement texts (version, service
 * and privacy, each with title and content), plus error and error_description fields.
 */
package com.bratatro.mooreader.Data;

public class FBLoginData {

    public String access_token;
    public Agreements agreements;
    public class Agreements
    {
        public String version;
        public Service service;
        public Privacy privacy;

    }


    public class Service
    {
        public String title;
        public String content;
    }

    public class Privacy
    {
        public String title;
        public String content;
    }
    public String error;
    public String error_description;
}
