// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OpenTok video session (com.opentok.android.Session), written from the app's
 * calls. There is no media server, camera or renderer: the sessions of one session id that are
 * connected in this JVM meet here, and a stream one of them publishes is delivered to the others.
 * Every callback is posted on the main looper.
 */
public class Session {
    private static final Map<String, List<Session>> connectedSessions = new HashMap<>();

    private final String sessionId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Stream, PublisherKit> publishedStreams = new LinkedHashMap<>();
    private SessionListener listener;
    private boolean connected;

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Joins the session: onConnected, then onStreamReceived for each stream the others already
     * publish.
     */
    public void connect(String token) {
        List<Stream> streams = new ArrayList<>();
        synchronized (connectedSessions) {
            List<Session> sessions = connectedSessions.computeIfAbsent(sessionId, id -> new ArrayList<>());
            for (Session peer : sessions) {
                streams.addAll(peer.publishedStreams.keySet());
            }
            sessions.add(this);
            connected = true;
        }
        handler.post(() -> listener.onConnected(this));
        for (Stream stream : streams) {
            handler.post(() -> listener.onStreamReceived(this, stream));
        }
    }

    /**
     * The publisher hears onStreamCreated and every other connected session onStreamReceived.
     */
    public void publish(PublisherKit publisher) {
        List<Session> peers;
        Stream stream = new Stream(publisher);
        synchronized (connectedSessions) {
            if (!connected) {
                handler.post(() -> listener.onError(this, new OpentokError()));
                return;
            }
            publishedStreams.put(stream, publisher);
            peers = peers();
        }
        handler.post(() -> publisher.listener.onStreamCreated(publisher, stream));
        for (Session peer : peers) {
            handler.post(() -> peer.listener.onStreamReceived(peer, stream));
        }
    }

    /**
     * Nothing is rendered here, so the subscriber's view has nothing to show.
     */
    public void subscribe(SubscriberKit subscriber) {
    }

    /**
     * Leaves the session: the others hear onStreamDropped for each stream it published, then it
     * hears onDisconnected.
     */
    public void disconnect() {
        List<Session> peers;
        Map<Stream, PublisherKit> streams;
        synchronized (connectedSessions) {
            if (!connected) {
                return;
            }
            peers = peers();
            connectedSessions.get(sessionId).remove(this);
            connected = false;
            streams = new LinkedHashMap<>(publishedStreams);
            publishedStreams.clear();
        }
        for (Map.Entry<Stream, PublisherKit> entry : streams.entrySet()) {
            PublisherKit publisher = entry.getValue();
            handler.post(() -> publisher.listener.onStreamDestroyed(publisher, entry.getKey()));
            for (Session peer : peers) {
                handler.post(() -> peer.listener.onStreamDropped(peer, entry.getKey()));
            }
        }
        handler.post(() -> listener.onDisconnected(this));
    }

    /**
     * Nothing is captured or rendered here, so pausing and resuming have nothing to hold back.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    private List<Session> peers() {
        List<Session> peers = new ArrayList<>(connectedSessions.get(sessionId));
        peers.remove(this);
        return peers;
    }
}
