// Stand-in for the SendBird SyncManager, written from the app's calls. A class with constants rather
// than an enum: the app's 'when' over a nullable ChannelEventAction has no null branch.
package com.sendbird.syncmanager;

public final class ChannelEventAction {
    public static final ChannelEventAction INSERT = new ChannelEventAction("INSERT");
    public static final ChannelEventAction UPDATE = new ChannelEventAction("UPDATE");
    public static final ChannelEventAction MOVE = new ChannelEventAction("MOVE");
    public static final ChannelEventAction REMOVE = new ChannelEventAction("REMOVE");
    public static final ChannelEventAction CLEAR = new ChannelEventAction("CLEAR");

    private final String name;

    private ChannelEventAction(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
