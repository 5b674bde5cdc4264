/*
 * Maps each input element into a collection the caller supplies and returns that same collection.
 * The collection must start empty, or IllegalArgumentException is thrown.
 */
package ch.dordario.apgconnect.util.mapping;

import java.util.Collection;

@SuppressWarnings("WeakerAccess, unused")
public class CollectionMapper {

  public static <F, T, C extends Collection<T>> C mapInto(Collection<F> input, Mapper<F, T> mapper, C emptyOutput) {
    if (!emptyOutput.isEmpty()) {
      throw new IllegalArgumentException("emptyOutput argument was not empty!");
    }

    for (F anInput : input) {
      emptyOutput.add(mapper.apply(anInput));
    }

    return emptyOutput;
  }
}
