package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in server (see StandInServer): stands in for the company's socket.io notification node (config
 * "node" host/port). It accepts the app's connection and pushes to every connected client, on the event
 * "message", the JSON text {"name":...,"args":{"message":...,"params":{...}}} that
 * SNotificationManager.handleSocketMessage(String) reads. The app's code sends nothing on the socket, so
 * no event from it is handled.
 */
final class StandInSocket {
    static final String EVENT = "message";

    private final SocketIOServer server;
    final int port;

    StandInSocket(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        server = new SocketIOServer(config);
        server.start();
        this.port = port;
    }

    void push(JsonObject message) {
        server.getBroadcastOperations().sendEvent(EVENT, message.toString());
    }

    int clients() {
        return server.getAllClients().size();
    }

    void stop() {
        server.stop();
    }
}
