// Stand-in for the SendBird SDK, written from the app's calls: pages through the connected user's
// group channels, newest last message first.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class GroupChannelListQuery {
    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> channels, SendBirdException e);
    }

    public enum HiddenChannelFilter {
        UNHIDDEN
    }

    public enum Order {
        LATEST_LAST_MESSAGE
    }

    private int limit = 20;
    private int offset;
    private List<String> customTypesFilter;

    GroupChannelListQuery() {
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Order getOrder() {
        return Order.LATEST_LAST_MESSAGE;
    }

    public void setCustomTypesFilter(List<String> customTypes) {
        customTypesFilter = customTypes;
    }

    /** UNHIDDEN, the only filter, is also the default: the channels the user hid are left out. */
    public void setHiddenChannelFilter(HiddenChannelFilter filter) {
    }

    /** Whether the channel belongs in this query's result for the connected user. */
    public boolean includes(GroupChannel channel) {
        User me = SendBird.getCurrentUser();
        return me != null && channel.memberIds.contains(me.userId)
                && (customTypesFilter == null || customTypesFilter.contains(channel.customType))
                && !channel.hidden.containsKey(me.userId);
    }

    public void next(GroupChannelListQueryResultHandler handler) {
        ChatServer.async(() -> {
            SendBird.userId();
            List<GroupChannel> channels = new ArrayList<>();
            for (GroupChannel channel : ChatServer.channels.values()) {
                if (includes(channel)) {
                    channels.add(channel);
                }
            }
            channels.sort((a, b) -> Long.compare(b.lastActivity(), a.lastActivity()));
            List<GroupChannel> page = new ArrayList<>(channels.subList(Math.min(offset, channels.size()), Math.min(offset + limit, channels.size())));
            offset += page.size();
            return page;
        }, handler::onResult);
    }
}
