/*
 * Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client), which no package
 * registry serves: do-nothing members that SignalRService calls, so it compiles. Nothing in the
 * app starts SignalRService.
 */
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler1<E1> {
    void run(E1 p1);
}
