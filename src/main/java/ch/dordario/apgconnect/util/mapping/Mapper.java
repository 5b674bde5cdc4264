/*
 * A one-argument function that the mappers apply to each input to get its output.
 */
package ch.dordario.apgconnect.util.mapping;

@SuppressWarnings("unused") public interface Mapper<T, R> {

  R apply (T value);
}
