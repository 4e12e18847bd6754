package com.bratatro.mooreader.Classes;

/**
 * Status and message of a finished request; status stays 0 when no answer was understood.
 */
public class MooResponse {

    private int status;
    private String description;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
