/*
 * Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client), which no package
 * registry serves: do-nothing members that SignalRService calls, so it compiles. Nothing in the
 * app starts SignalRService.
 */
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {
    public static void loadPlatformComponent(AndroidPlatformComponent component) {
    }
}
