// Stand-in for the SendBird SDK, written from the app's calls: what updateFileMessage changes (null
// leaves a field as it is).
package com.sendbird.android;

public class FileMessageParams {
    String fileName;
    String fileUrl;
    String data;
    String customType;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }
}
