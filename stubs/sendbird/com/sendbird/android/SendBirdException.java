// Stand-in for the SendBird SDK, written from the app's calls: an error with the server's code.
package com.sendbird.android;

public class SendBirdException extends Exception {
    private final int code;

    public SendBirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SendBirdException(" + code + "): " + getMessage();
    }
}
