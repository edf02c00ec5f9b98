/*
 * Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client), which no package
 * registry serves: do-nothing members that SignalRService calls, so it compiles. Nothing in the
 * app starts SignalRService.
 */
package microsoft.aspnet.signalr.client.hubs;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class HubConnection {
    public HubConnection(String url, boolean useDefaultUrl) {
    }

    public void setCredentials(Credentials credentials) {
    }

    public void error(ErrorCallback callback) {
    }

    public HubProxy createHubProxy(String hubName) {
        return new HubProxy();
    }

    public Logger getLogger() {
        return null;
    }

    public Future<Void> start(ServerSentEventsTransport transport) {
        return CompletableFuture.completedFuture(null);
    }

    public void stop() {
    }
}
