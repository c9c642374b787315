// Stand-in for the SendBird SDK, written from the app's calls: a file message; url is where the
// server keeps the uploaded file (or the URL it was sent with).
package com.sendbird.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FileMessage extends BaseMessage {
    /** A thumbnail the sender asks for; the stand-in makes no thumbnails. */
    public static class ThumbnailSize {
        public ThumbnailSize(int maxWidth, int maxHeight) {
        }
    }

    String name = "";
    String url = "";
    String type = "";

    FileMessage() {
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(url);
        out.writeUTF(type);
    }

    @Override
    void read(DataInputStream in) throws IOException {
        name = in.readUTF();
        url = in.readUTF();
        type = in.readUTF();
    }
}
