// Stand-in for the SendBird SDK, written from the app's calls. Sends return a pending message at
// once; the handler later gets the message the server stored or, on error, a failed copy of the
// pending one (same requestId, messageId 0).
package com.sendbird.android;

import java.io.File;
import java.util.List;

public abstract class BaseChannel {
    public interface SendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface ResendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface SendFileMessageHandler {
        void onSent(FileMessage message, SendBirdException e);
    }

    public interface SendFileMessageWithProgressHandler {
        void onProgress(int bytesSent, int totalBytesSent, int totalBytesToSend);

        void onSent(FileMessage message, SendBirdException e);
    }

    public interface UpdateUserMessageHandler {
        void onUpdated(UserMessage message, SendBirdException e);
    }

    public interface UpdateFileMessageHandler {
        void onUpdated(FileMessage message, SendBirdException e);
    }

    public interface DeleteMessageHandler {
        void onResult(SendBirdException e);
    }

    /**
     * Only ALL is offered in this stub, while SendBird's filter also has USER, FILE and ADMIN.
     */
    public enum MessageTypeFilter {
        ALL
    }

    String url = "";
    String name = "";
    String customType = "";

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getCustomType() {
        return customType;
    }

    private <T extends BaseMessage> T pending(T message, String data, String customType) {
        message.channelUrl = url;
        message.sender = SendBird.getCurrentUser();
        message.createdAt = System.currentTimeMillis();
        message.data = BaseMessage.text(data);
        message.customType = BaseMessage.text(customType);
        return message;
    }

    private UserMessage pendingUserMessage(String text, String data, String customType) {
        UserMessage message = pending(new UserMessage(), data, customType);
        message.message = BaseMessage.text(text);
        return message;
    }

    private FileMessage pendingFileMessage(String name, String type, String data, String customType) {
        FileMessage message = pending(new FileMessage(), data, customType);
        message.name = BaseMessage.text(name);
        message.type = BaseMessage.text(type);
        return message;
    }

    /** Stores a copy of the pending message (uploading the file first, if any) and answers with it, or with a failed copy. */
    @SuppressWarnings("unchecked")
    private <T extends BaseMessage> void send(T pending, File file, SendFileMessageWithProgressHandler progress, ChatServer.Result<T> result) {
        T failed = (T) pending.copy();
        ChatServer.async(() -> {
            T message = (T) pending.copy();
            if (file != null) {
                ((FileMessage) message).url = ChatServer.upload(file, progress);
            }
            // Every send, update and delete here casts this channel to GroupChannel, so in this
            // stub only group channels can carry messages; any other subclass fails the cast,
            // whereas SendBird's open channels can send messages too.
            return (T) ChatServer.send(SendBird.userId(), (GroupChannel) this, message);
        }, (message, e) -> result.done(e == null ? message : failed, e));
    }

    public UserMessage sendUserMessage(UserMessageParams params, SendUserMessageHandler handler) {
        UserMessage pending = pendingUserMessage(params.getMessage(), params.getData(), params.getCustomType());
        send(pending, null, null, (message, e) -> {
            if (handler != null) {
                handler.onSent(message, e);
            }
        });
        return pending;
    }

    /** The fourth argument is always null in the app and is not used. */
    public UserMessage sendUserMessage(String message, String data, String customType, List<String> unused, SendUserMessageHandler handler) {
        UserMessageParams params = new UserMessageParams();
        params.setMessage(message);
        params.setData(data);
        params.setCustomType(customType);
        return sendUserMessage(params, handler);
    }

    /** Sends the failed message's content again under the same requestId. */
    public UserMessage resendUserMessage(UserMessage failed, ResendUserMessageHandler handler) {
        UserMessage pending = pendingUserMessage(failed.message, failed.data, failed.customType);
        pending.requestId = failed.requestId;
        send(pending, null, null, handler::onSent);
        return pending;
    }

    /** Uploads the file to the server's storage, telling the handler of the bytes sent. */
    public FileMessage sendFileMessage(File file, String name, String type, int size, String data, String customType,
                                       List<FileMessage.ThumbnailSize> thumbnailSizes, SendFileMessageWithProgressHandler handler) {
        // The size and thumbnailSizes arguments are ignored in this stub, so no thumbnails are
        // made, unlike SendBird, which makes thumbnails of the requested sizes for image files.
        FileMessage pending = pendingFileMessage(name, type, data, customType);
        send(pending, file, handler, handler::onSent);
        return pending;
    }

    public FileMessage sendFileMessage(String url, String name, String type, int size, String data, String customType,
                                       SendFileMessageHandler handler) {
        FileMessage pending = pendingFileMessage(name, type, data, customType);
        pending.url = BaseMessage.text(url);
        send(pending, null, null, handler::onSent);
        return pending;
    }

    public void updateUserMessage(long messageId, String message, String data, String customType, UpdateUserMessageHandler handler) {
        ChatServer.async(() -> (UserMessage) ChatServer.update(SendBird.userId(), (GroupChannel) this, messageId,
                ChatServer.userMessageEdit(message, data, customType)), handler::onUpdated);
    }

    public void updateFileMessage(long messageId, FileMessageParams params, UpdateFileMessageHandler handler) {
        ChatServer.async(() -> (FileMessage) ChatServer.update(SendBird.userId(), (GroupChannel) this, messageId, stored -> {
            FileMessage fileMessage = (FileMessage) stored;
            if (params.fileName != null) {
                fileMessage.name = params.fileName;
            }
            if (params.fileUrl != null) {
                fileMessage.url = params.fileUrl;
            }
            if (params.data != null) {
                fileMessage.data = params.data;
            }
            if (params.customType != null) {
                fileMessage.customType = params.customType;
            }
        }), handler::onUpdated);
    }

    public void deleteMessage(BaseMessage message, DeleteMessageHandler handler) {
        ChatServer.async(() -> ChatServer.delete(SendBird.userId(), (GroupChannel) this, message.messageId),
                (deleted, e) -> handler.onResult(e));
    }
}
