/*
 * Rebuilds parcelled JSON model objects by reflection: it reads the concrete class, creates it
 * through its no-argument constructor, then restores each JsonField-annotated field from the
 * subclass up toward the base class. Each field's type picks how it is read, so the parcel is
 * consumed strictly in sequence and the field order and encodings are the format. After the
 * fields, the object's own onParcelRead hook reads whatever follows, and a JsonTypedObject also
 * gets onLoaded so derived values are recomputed.
 */
package cc.ixraria.android_app.app.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * A {@link Parcelable.Creator} that reads
 * {@link cc.ixraria.android_app.app.json.JsonTypedObject} and
 * {@link cc.ixraria.android_app.app.json.JsonObject} instances.
 */
final class JsonTypedObjectCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return readObject(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newTypedArray(size);
    }

    public Parcelable readObject(Parcel in) {
        // The concrete class is read first; every other read depends on knowing which fields to
        // expect.
        Class<?> objectClass = (Class<?>) in.readSerializable();

        try {
            // Needs an accessible no-argument constructor; any failure here or below is wrapped in
            // a RuntimeException by the outer catch.
            Parcelable retval = (Parcelable) objectClass.newInstance();

            Class<?> claz = objectClass;
            // Walks up from the concrete class to its base class. Subclass fields come first, and
            // the base class's own fields are never restored.
            while (claz != JsonTypedObject.class && claz != JsonObject.class) {
                for (Field field : claz.getDeclaredFields()) {
                    // only restore fields annotated with JsonField
                    if (field.getAnnotation(JsonTypedObject.JsonField.class) != null
                            || field.getAnnotation(JsonObject.JsonField.class) != null) {
                        try {
                            // Lets private and package-private annotated fields be written.
                            field.setAccessible(true);

                            // handle Parcelable array types
                            Class<?> arrayClass = Parcelable[].class;
                            Class<?> fieldClass = field.getType();
                            // Checked before the single-Parcelable case, since array fields need
                            // to be read as arrays.
                            if (arrayClass.isAssignableFrom(fieldClass)) {
                                Parcelable[] array = in.readParcelableArray(fieldClass.getClassLoader());
                                // A null array is restored as an empty one, so the field is never
                                // left null.
                                int length = array == null ? 0 : array.length;
                                // readParcelableArray yields a plain Parcelable[], which cannot be
                                // stored in a field of a narrower array type. Copying into an
                                // array of the field's exact component type, such as
                                // TrainStation[], lets field.set accept it.
                                Object result = Array.newInstance(fieldClass.getComponentType(), length);
                                for (int i = 0; i < length; ++ i) {
                                    Array.set(result, i, array[i]);
                                }
                                field.set(retval, result);
                            }

                            // handle Parcelable
                            else if (Parcelable.class.isAssignableFrom(fieldClass)) {
                                Parcelable parcel = in.readParcelable(fieldClass.getClassLoader());
                                field.set(retval, parcel);
                            }

                            // handle Date
                            else if (Date.class.isAssignableFrom(field.getType())) {
                                // A leading int flags presence: 1 is followed by the time in
                                // milliseconds, and any other value leaves the field at its
                                // constructed default.
                                if (in.readInt() == 1) {
                                    field.set(retval, new Date(in.readLong()));
                                }
                            }

                            // other objects
                            else {
                                // Everything else, including primitives, strings and primitive
                                // arrays, goes through the parcel's generic value encoding.
                                Object value = in.readValue(fieldClass.getClassLoader());
                                field.set(retval, value);
                            }
                        } catch (Exception e) {
                            // Names the failing class and field so a format mismatch can be
                            // located.
                            throw new RuntimeException(
                                    "Error unmarshalling " + claz.getName()
                                    + "." + field.getName() + " Caused by:", e);
                        }
                    }
                }

                claz = claz.getSuperclass();
            }

            // Runs after all annotated fields are set, so the hooks can read the trailing data and
            // rely on the restored fields.
            if (retval instanceof JsonObject) {
                ((JsonObject) retval).onParcelRead(in);
            } else {
                ((JsonTypedObject) retval).onParcelRead(in);
                ((JsonTypedObject) retval).onLoaded();
            }

            return retval;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public JsonTypedObject[] newTypedArray(int size) {
        return new JsonTypedObject[size];
    }
}
