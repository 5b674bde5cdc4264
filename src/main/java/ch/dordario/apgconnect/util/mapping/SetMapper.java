/*
 * Maps a set into a new HashSet. Inputs that map to equal values collapse, so the result can be
 * smaller than the input.
 */
package ch.dordario.apgconnect.util.mapping;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("WeakerAccess, unused")
public class SetMapper {

  public static <F, T> Set<T> map(Set<F> input, Mapper<F, T> mapper) {
    return CollectionMapper.mapInto(input, mapper, new HashSet<T>(input.size()));
  }
}
