package com.velrolia.android.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the SDK's Parcelable value objects: writeToParcel writes the instance fields of the
 * subclass and its superclasses, found by reflection, so subclasses need no parcel code of their
 * own. Values that a Parcel cannot hold are written as their string form.
 */
public abstract class ReflectedParcelable implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		for (Class<?> c = getClass(); c != ReflectedParcelable.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(this);
					if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
						dest.writeValue(value);
					} else {
						dest.writeValue(value.toString());
					}
				} catch (IllegalAccessException e) {
					Log.e(e);
				}
			}
		}
	}
}
