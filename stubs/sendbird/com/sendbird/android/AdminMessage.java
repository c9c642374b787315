// Stand-in for the SendBird SDK, written from the app's calls: the app only names this type (its
// adapter's long-click listener); nothing in the stand-in sends admin messages.
package com.sendbird.android;

public class AdminMessage extends BaseMessage {
    AdminMessage() {
    }
}
