/*
 * Gson fills code from the reply's "code" key; it stays null when the reply has none.
 */
package com.iqiyi.game.bingo.logupload;

/**
 * The log server's reply; "A00000" is success.
 */
public class LogUploadResponse {
    private String code;

    public String getCode() {
        return code;
    }
}
