/*
 * Forwards each list of parcelable results it receives to the service manager as one event list,
 * tagged with the event kind fixed at construction.
 */
package ch.dordario.apgconnect.beacon.adapter;

import android.os.Parcelable;

import ch.dordario.apgconnect.BaseServiceManager;
import ch.dordario.apgconnect.events.EventKind;
import ch.dordario.apgconnect.util.mapping.Consumer;

import java.util.ArrayList;

public class ResultHandler<T extends Parcelable> implements Consumer<ArrayList<T>> {
    private final EventKind events;
    private final BaseServiceManager target;

    public ResultHandler(EventKind events, BaseServiceManager target) {
        this.events = events;
        this.target = target;
    }

    @Override
    public void accept(ArrayList<T> data) {
        target.sendEventList(events, data);
    }
}
