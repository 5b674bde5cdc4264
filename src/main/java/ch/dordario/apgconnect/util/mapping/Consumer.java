/*
 * A callback that receives one value; DelayedBatcher passes each drained batch to it.
 */
package ch.dordario.apgconnect.util.mapping;

@SuppressWarnings("unused")
public interface Consumer<T> {

  void accept(T value);
}
