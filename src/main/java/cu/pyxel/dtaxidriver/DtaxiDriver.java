package cu.pyxel.dtaxidriver;

import android.app.Application;
import android.content.SharedPreferences;

import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.subscription.WebSocketSubscriptionTransport;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Application class: holds the API's base address and builds the GraphQL clients on it.
 */
public class DtaxiDriver extends Application {

    /**
     * Base address of the API, ending in "/api/". It points at this machine until the login
     * screen's API URL dialog sets another one.
     */
    public static String BASE_URL = "http://localhost:8480/api/";

    private static final String GRAPHQL_PATH = "graphql";
    private static final String PREFERENCES = "dtaxiDriverApi";
    private static final String BASE_URL_KEY = "baseUrl";

    /**
     * Held only in memory. It starts as false in every new process.
     */
    private boolean mUrgentDemand = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // An address saved by setBaseUrl wins. Without one, the default above stays.
        BASE_URL = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(BASE_URL_KEY, BASE_URL);
    }

    /**
     * Replaces the API's base address and keeps it so it outlives the process.
     */
    public void setBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
        editor.putString(BASE_URL_KEY, baseUrl);
        // commit() writes synchronously, so the address is stored before setBaseUrl returns.
        editor.commit();
    }

    public ApolloClient getApolloClient() {
        // Every call builds a new client from the current BASE_URL. Nothing is cached, so a
        // changed address applies to the next client.
        return ApolloClient.builder()
                .serverUrl(BASE_URL + GRAPHQL_PATH)
                .okHttpClient(new OkHttpClient.Builder().build())
                .build();
    }

    /**
     * Client whose requests carry the token in the Authorization header.
     */
    public ApolloClient getApolloClient(String token) {
        return ApolloClient.builder()
                .serverUrl(BASE_URL + GRAPHQL_PATH)
                .okHttpClient(getAuthorizedHttpClient(token))
                .build();
    }

    /**
     * Same as getApolloClient(token), with Apollo's WebSocket transport for subscriptions.
     */
    public ApolloClient getApolloSubscriptionClient(String token) {
        OkHttpClient okHttpClient = getAuthorizedHttpClient(token);
        // The same client serves HTTP and the WebSocket, so the socket handshake also carries the
        // Authorization header. The anchored replaceFirst turns "http" into "ws" and "https" into
        // "wss".
        return ApolloClient.builder()
                .serverUrl(BASE_URL + GRAPHQL_PATH)
                .okHttpClient(okHttpClient)
                .subscriptionTransportFactory(new WebSocketSubscriptionTransport.Factory(
                        BASE_URL.replaceFirst("^http", "ws") + GRAPHQL_PATH, okHttpClient))
                .build();
    }

    public boolean isUrgentDemand() {
        return mUrgentDemand;
    }

    public void setUrgentDemand(boolean urgentDemand) {
        mUrgentDemand = urgentDemand;
    }

    private OkHttpClient getAuthorizedHttpClient(final String token) {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                .header("Authorization", token == null ? "" : token)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
    }
}
