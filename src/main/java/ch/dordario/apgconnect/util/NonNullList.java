/*
 * An ArrayList whose add(E) skips null elements and returns false for them.
 */
package ch.dordario.apgconnect.util;

import java.util.ArrayList;

public class NonNullList<E> extends ArrayList<E> {

  public NonNullList() {
    super();
  }

  @Override public boolean add(E object) {
    return object != null && super.add(object);
  }
}
