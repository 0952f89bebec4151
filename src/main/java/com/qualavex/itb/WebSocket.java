/*
 * Maintains one OkHttp WebSocket to a server, sending the token in the query string, and passes
 * incoming text messages to App. connect acts only when inActive is true, no socket exists and a
 * token is given. onOpen records the token, starts a 10-second ping loop and asks App for the
 * first event load. After a failure the socket is dropped and, while reconnectToken is set, a new
 * attempt follows 5 seconds later through the Handler.
 */
package com.qualavex.itb;

import android.content.Context;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocket {
    public boolean inActive = false;

    /**
     * Declared volatile because OkHttp's listener callbacks clear it on their own threads while
     * other threads read it.
     */
    private volatile okhttp3.WebSocket mySocket = null;
    public String tokenConnect;
    private String reconnectToken;
    private Context mContext;
    private App myApp;
    private Handler handlerReConnect;
    private Runnable reconnectRunnable;
    /**
     * Static, so it is shared by all instances. It keeps repeated failures from resetting the
     * indicator again until an onOpen clears it.
     */
    private static boolean isNotifyClosed;

    public WebSocket(Context context, App app)
    {
        mContext = context;
        myApp = app;
        // A Handler created this way is bound to the constructing thread's Looper, so reconnects
        // run on that thread.
        handlerReConnect = new Handler();

        reconnectRunnable = () -> {
            myApp.d("classes.WebSocket_v3 reConnect....");
            connect(reconnectToken);
        };
    }

    public boolean isConnect()
    {
        // Becomes true as soon as connect assigns the socket, before the handshake ends, and stays
        // true until onClosed or onFailure clears it.
        return mySocket != null;
    }
    public void send(String message)
    {
        if(mySocket == null)    return;
        mySocket.send(message);
    }
    public void connect(String token)
    {
        if(!inActive) return;
        // проверяем соединение не установлено ли уже
        myApp.d("connect() WebSocket mySocket="+((mySocket != null) ? "not null" : "null"));
        if(mySocket != null)    return;
        // проверяем наличие токена
        if(token == null)       return;

        myApp.d("connect() WebSocket::");
        // Drops any queued retry, since this call starts a fresh attempt.
        handlerReConnect.removeCallbacks(reconnectRunnable);

        // Kept so reconnectRunnable and onFailure can retry with the same token.
        reconnectToken = token;

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(2, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();

        String webSocketUrl = "wss://updates.example:8888?token=" + token;

        Request request = new Request.Builder().url(webSocketUrl).build();

        mySocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                myApp.setImgSockets("0");

                // Only the token is cleared here. mySocket stays set until onClosed.
                tokenConnect = null;
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                myApp.setImgSockets("0");

                mySocket = null;
                tokenConnect = null;
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);

                mySocket = null;
                tokenConnect = null;
                // Only the first failure after an open updates the indicator; failures of later
                // retries leave it as is.
                if(!isNotifyClosed)
                    myApp.setImgSockets("0");
                isNotifyClosed = true;

                myApp.d("onFailure: reconnectToken="+((reconnectToken != null) ? "set" : "null"));

                if(reconnectToken != null)
                {
                    // если токен установлен запускаем переподключение
                    handlerReConnect.removeCallbacks(reconnectRunnable);
                    // Removing first keeps at most one retry queued. Each failed retry queues
                    // another after 5000 ms.
                    handlerReConnect.postDelayed(reconnectRunnable, 5000);
                }
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                myApp.d("WebSocket onMessage: \n"+text);
                myApp.actionFromSockets(text);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                myApp.d("WebSocket onOpen");
                myApp.setImgSockets("1");

                // tokenConnect holds the token only while open. onClosing, onClosed and onFailure
                // each set it back to null.
                tokenConnect = token;
                isNotifyClosed = false;
                handlerReConnect.removeCallbacks(reconnectRunnable);

                // запускаем ping
                ping();

                // делаем запрос на первоначальную загрузку событий
                myApp.getEventsFromServer_Sockets("");
            }
        });
    }

    /**
     * Each run schedules the next one on a new Timer, so pings go out every 10 seconds. The chain
     * stops the first time isConnect is false.
     */
    private void ping() {
        Timer timer = new Timer();
        long delay = 10000;    // 10 секунд
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isConnect()){
                    send("{\"action\":\"ping\"}");
                    ping();
                }

            }
        }, delay);
    }

    public void close()
    {
        // Cleared before closing so a failure during this close does not queue a retry.
        reconnectToken = null;
        this.reConnectStop();
        if(mySocket != null)
        {
            // Code 1000 is the normal-closure status.
            mySocket.close(1000, null);
            while(this.isConnect());
        }
    }

    public void reConnectStop() {
        handlerReConnect.removeCallbacks(reconnectRunnable);
    }
}
