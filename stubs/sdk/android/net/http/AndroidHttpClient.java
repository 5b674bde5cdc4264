package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Replacement for the platform's android.net.http.AndroidHttpClient, which Android dropped: an HTTP
 * client with a given User-Agent. Hands on to Apache HttpClient's DefaultHttpClient, the client the
 * ad SDK's other requests use. Only the members the ad SDK calls (newInstance, execute, close).
 */
public final class AndroidHttpClient {

    private final DefaultHttpClient _client;

    private AndroidHttpClient(DefaultHttpClient client) {
        _client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return new AndroidHttpClient(client);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return _client.execute(request);
    }

    public void close() {
        _client.getConnectionManager().shutdown();
    }
}
