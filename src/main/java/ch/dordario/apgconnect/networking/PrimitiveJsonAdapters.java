/*
 * Moshi adapters that decode JSON null into false, 0 or 0.0 for boolean, int and double targets
 * instead of failing.
 */
package ch.dordario.apgconnect.networking;

import android.support.annotation.Nullable;

import com.squareup.moshi.FromJson;

class PrimitiveJsonAdapters {

  @FromJson public boolean booleanFromJson(@Nullable Boolean value) {
    return value != null && value;
  }

  @FromJson public int intFromJson(@Nullable Integer value) {
    return value != null ? value : 0;
  }

  @FromJson public double doubleFromJson(@Nullable Double value) {
    return value != null ? value : 0.0;
  }
}
