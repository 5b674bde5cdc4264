/*
 * Shared base for component managers: it holds the context and a handler on the SDK looper, and
 * turns events into NetworkService start requests. Each send builds an intent tagged with a
 * numeric call type, attaches the payload under a fixed extra key and starts the service, which
 * handles delivery.
 */
package ch.dordario.apgconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import ch.dordario.apgconnect.events.EventKind;
import ch.dordario.apgconnect.networking.LocationMessage;
import ch.dordario.apgconnect.networking.NetworkService;

import java.util.ArrayList;

public abstract class BaseServiceManager implements ComponentManager {

    private final Context context;
    private final Handler handler;

    protected BaseServiceManager(Context context, Looper looper) {
        this.context = context;
        // Bound to the looper passed in, so work posted through getHandler runs on the same SDK
        // thread that delivers the lifecycle callbacks.
        this.handler = new Handler(looper);
    }

    /**
     * No-op by default; subclasses that react to permission changes override it.
     */
    @Override
    public void onPermissionChanged() {
    }

    public void sendEvent(EventKind eventType, LocationMessage payload) {
        Intent intent = createServiceIntent(eventType);
        intent.putExtra("networkCallEventPayload", payload);
        getContext().startService(intent);
    }

    public void sendEventList(EventKind eventType, ArrayList<? extends Parcelable> payload) {
        Intent intent = createServiceIntent(eventType);
        intent.putParcelableArrayListExtra("networkCallEventList", payload);
        getContext().startService(intent);
    }

    protected Context getContext() {
        return context;
    }

    protected Handler getHandler() { return handler; }

    @NonNull
    private Intent createServiceIntent(EventKind eventType) {
        Intent intent = new Intent(getContext(), NetworkService.class);

        // Network call type codes understood by NetworkService
        switch (eventType){
            case GPS:
                intent.putExtra("networkCallType", 3);
                break;
            case iBEACON:
                intent.putExtra("networkCallType", 4);
                break;
            case EDDYSTONE:
                intent.putExtra("networkCallType", 5);
                break;
            case PUBLISHER:
                intent.putExtra("networkCallType", 2);
                break;
            case AD:
                intent.putExtra("networkCallType", 6);
                break;
        }
        return intent;
    }

}
