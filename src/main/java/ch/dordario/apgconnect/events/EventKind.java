package ch.dordario.apgconnect.events;

/**
 * All the possible kinds of events.
 */
public enum EventKind {
  PUBLISHER,     //sent by `sendPublisherEvent`
  AD,            //sent by the `sendAdxxx` methods
  /**
   * EventTracker never produces these three kinds.
   */
  GPS,
  iBEACON,
  EDDYSTONE
}
