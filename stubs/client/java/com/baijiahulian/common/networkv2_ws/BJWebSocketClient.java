// Small working replacement for BJWebSocketClient of the com.baijiahulian.common networkv2_ws library, which no
// registry serves; written from its callers. It hands on to Java-WebSocket, one WebSocketClient per connect.
package com.baijiahulian.common.networkv2_ws;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BJWebSocketClient {

    public enum State { Offline, Connecting, Connected }

    public interface BJWebSocketListener {
        void onMessage(BJWebSocketClient client, String message);

        void onStateChanged(BJWebSocketClient client, State state);

        void onFailure(BJWebSocketClient client, Throwable cause);
    }

    private final BJWebSocketListener listener;
    private final Queue<BJMessageBody> requestQueue = new ConcurrentLinkedQueue<>();
    private volatile State state = State.Offline;
    private volatile WebSocketClient socket;

    public BJWebSocketClient(BJWebSocketListener listener) {
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    public Queue<BJMessageBody> getRequestQueue() {
        return requestQueue;
    }

    // Listeners are called outside the lock, so a listener may call back in from any thread.
    public void connect(String url) {
        WebSocketClient old, ws = null;
        RuntimeException error = null;
        try {
            ws = new Socket(URI.create(url));
        } catch (RuntimeException e) {
            error = e;
        }
        synchronized (this) {
            old = socket;
            socket = ws;
            state = ws == null ? State.Offline : State.Connecting;
        }
        if (old != null) old.close();
        listener.onStateChanged(this, ws == null ? State.Offline : State.Connecting);
        if (ws == null) listener.onFailure(this, error);
        else ws.connect();
    }

    public void disconnect() {
        WebSocketClient ws;
        boolean changed;
        synchronized (this) {
            ws = socket;
            socket = null;
            changed = state != State.Offline;
            state = State.Offline;
        }
        if (ws != null) ws.close();
        if (changed) listener.onStateChanged(this, State.Offline);
    }

    public synchronized void sendMessage(String message) {
        if (state != State.Connected || !requestQueue.isEmpty() || !send(message)) {
            requestQueue.add(new BJMessageBody(message));
        }
    }

    private synchronized void flush() {
        BJMessageBody body;
        while (state == State.Connected && (body = requestQueue.peek()) != null && send(body.getContent())) {
            requestQueue.remove(body);
        }
    }

    private boolean send(String text) {
        try {
            socket.send(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void fail(WebSocketClient ws, Throwable cause) {
        synchronized (this) {
            if (socket != ws) return;
            socket = null;
            state = State.Offline;
        }
        ws.close();
        listener.onStateChanged(this, State.Offline);
        listener.onFailure(this, cause);
    }

    private class Socket extends WebSocketClient {
        Socket(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            boolean current;
            synchronized (BJWebSocketClient.this) {
                current = socket == this;
                if (current) state = State.Connected;
            }
            if (!current) {
                close();
                return;
            }
            listener.onStateChanged(BJWebSocketClient.this, State.Connected);
            flush();
        }

        @Override
        public void onMessage(String message) {
            if (socket != this) return;
            try {
                listener.onMessage(BJWebSocketClient.this, message);
            } catch (RuntimeException e) {
                // A listener's fault is not a connection failure.
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            fail(this, new IOException("closed: " + code + " " + reason));
        }

        @Override
        public void onError(Exception e) {
            fail(this, e);
        }
    }
}
