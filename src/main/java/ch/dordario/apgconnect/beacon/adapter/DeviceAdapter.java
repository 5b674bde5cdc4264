/*
 * Converts a device object into a model through the subclass hook toJsonModel, then stamps that
 * model with a flag derived from the adapter's current background setting before returning it.
 */
package ch.dordario.apgconnect.beacon.adapter;

import ch.dordario.apgconnect.util.mapping.Mapper;

public abstract class DeviceAdapter<D, J extends BackgroundSettable> implements Mapper {
    private boolean background = true;

    @Override
    public Object apply(Object device) {
        return adapt((D) device);
    }

    public J adapt(D data) {
        J converted = toJsonModel(data);
        converted.setBackground(!background);
        return converted;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    protected abstract J toJsonModel(D data);
}
