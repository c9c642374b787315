// Stand-in for the SendBird SDK, written from the app's calls. A message whose messageId is 0 has
// not been stored by the server (pending or failed); requestId stays the same from the pending
// message to the sent or failed one.
package com.sendbird.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class BaseMessage {
    long messageId;
    long createdAt;
    String requestId = UUID.randomUUID().toString();
    String channelUrl = "";
    User sender;
    String data = "";
    String customType = "";

    public long getMessageId() {
        return messageId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getRequestId() {
        return requestId;
    }

    public User getSender() {
        return sender;
    }

    public String getData() {
        return data;
    }

    public String getCustomType() {
        return customType;
    }

    void write(DataOutputStream out) throws IOException {
    }

    void read(DataInputStream in) throws IOException {
    }

    public byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeChar(this instanceof UserMessage ? 'U' : this instanceof FileMessage ? 'F' : 'A');
            out.writeLong(messageId);
            out.writeLong(createdAt);
            out.writeUTF(requestId);
            out.writeUTF(channelUrl);
            out.writeUTF(data);
            out.writeUTF(customType);
            out.writeBoolean(sender != null);
            if (sender != null) {
                out.writeUTF(sender.userId);
                out.writeUTF(sender.nickname);
                out.writeUTF(sender.profileUrl);
            }
            write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Rebuilds a message of the serialized subtype; null when the bytes are not a message. */
    public static BaseMessage buildFromSerializedData(byte[] serialized) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized))) {
            char kind = in.readChar();
            BaseMessage message = kind == 'U' ? new UserMessage() : kind == 'F' ? new FileMessage() : new AdminMessage();
            message.messageId = in.readLong();
            message.createdAt = in.readLong();
            message.requestId = in.readUTF();
            message.channelUrl = in.readUTF();
            message.data = in.readUTF();
            message.customType = in.readUTF();
            if (in.readBoolean()) {
                message.sender = new User(in.readUTF());
                message.sender.nickname = in.readUTF();
                message.sender.profileUrl = in.readUTF();
            }
            message.read(in);
            return message;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    BaseMessage copy() {
        return buildFromSerializedData(serialize());
    }

    static String text(String value) {
        return value == null ? "" : value;
    }
}
