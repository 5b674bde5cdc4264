package ch.dordario.apgconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import ch.dordario.apgconnect.networking.NetworkService;

import java.util.UUID;

public class SessionManager extends BaseServiceManager {
    private String sessionId;
    /**
     * Initialised before the constructor body runs, so getSessionId never returns null.
     */
    private String previousSessionId = generateSessionId();

    SessionManager(Context context, Looper looper) {
        super(context, looper);
    }

    String getSessionId() {
        return this.sessionId == null ? this.previousSessionId : this.sessionId;
    }

    @Override
    public void onInitialize() {
        this.requestSessionStart();
    }

    private void requestSessionStart() {
        Intent intent = new Intent(this.getContext(), NetworkService.class);
        // Type 0 is the session start request. The event type codes start at 2.
        intent.putExtra("networkCallType", 0);
        this.getContext().startService(intent);
    }

    @Override
    public void onForeground() {
        // previousSessionId is non-null only until the first foreground. For example, construction
        // gives A, foreground uses A, background gives B, and the next foreground gives C and
        // sends a request.
        if(this.previousSessionId != null) {
            // Adopt the session ID generated at construction on the first foreground
            this.sessionId = this.previousSessionId;
            this.previousSessionId = null;
        } else {
            // Create a new session ID and let the network service know
            this.sessionId = generateSessionId();
            this.requestSessionStart();
        }
    }

    private String generateSessionId() {
        return UUID.randomUUID().toString().toLowerCase();
    }

    @Override
    public void onBackground() {
        // Switch to a new session ID when entering background
        this.sessionId = generateSessionId();
    }
}
