/*
 * A request body that carries a LocationMessage payload plus the shared request sections.
 */
package ch.dordario.apgconnect.networking;

class EventRequest extends RequestBase {
  EventRequest(RequestBase requestBase, LocationMessage locationMessage) {
    super(locationMessage.payload);
    fillUp(requestBase);
  }
}
