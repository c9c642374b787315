// Stand-in for the SendBird SDK, written from the app's calls.
package com.sendbird.android;

/**
 * A message's text, data and custom type, null until set.
 */
public class UserMessageParams {
    private String message;
    private String data;
    private String customType;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }
}
