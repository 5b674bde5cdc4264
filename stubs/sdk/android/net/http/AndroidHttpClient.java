package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Replacement for the platform's android.net.http.AndroidHttpClient, which Android dropped: an HTTP
 * client with a given User-Agent. Hands on to Apache HttpClient 4.5. Only the members the ad SDK
 * calls (newInstance, execute, close).
 */
public final class AndroidHttpClient {

    private final CloseableHttpClient _client;

    private AndroidHttpClient(CloseableHttpClient client) {
        _client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent).build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return _client.execute(request);
    }

    public void close() {
        try {
            _client.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
