/*
 * Maps a list element by element into a new ArrayList, keeping the order and the size.
 */
package ch.dordario.apgconnect.util.mapping;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess, unused")
public class ListMapper {

  public static <F, T> List<T> map(List<F> input, Mapper<F, T> mapper) {
    return CollectionMapper.mapInto(input, mapper, new ArrayList<T>(input.size()));
  }
}
