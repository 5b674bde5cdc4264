/*
 * A request body that carries a list of parcelables, such as beacon readings, as its payload, plus
 * the shared sections.
 */
package ch.dordario.apgconnect.networking;

import android.os.Parcelable;

import java.util.List;

class ParcelableListRequest<T extends Parcelable> extends RequestBase {
  ParcelableListRequest(RequestBase requestBase, List<T> parcelables) {
    super(parcelables);
    fillUp(requestBase);
  }
}
