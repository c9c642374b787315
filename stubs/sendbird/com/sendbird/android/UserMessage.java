// Stand-in for the SendBird SDK, written from the app's calls: a text message.
package com.sendbird.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UserMessage extends BaseMessage {
    String message = "";

    UserMessage() {
    }

    public String getMessage() {
        return message;
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        out.writeUTF(message);
    }

    @Override
    void read(DataInputStream in) throws IOException {
        message = in.readUTF();
    }
}
