/*
 * Maps org.json objects onto fields marked with JsonField by reflection. fromJson builds an
 * instance through its no-argument constructor. populateFields then walks from the runtime class
 * up to, but not including, JsonTypedObject, reading each annotated field's key, converting the
 * value by the field's type and setting it. Nested objects and arrays recurse through fromJson and
 * convertArray. After every field is set it calls onJsonLoaded and then onLoaded, so subclasses
 * can derive extra state. toJsonObject and writeToParcel walk the same class hierarchy to produce
 * JSON or Parcel data.
 */
package cc.ixraria.android_app.app.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Defaults;
import com.google.common.collect.Collections2;
import com.google.common.primitives.Primitives;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public abstract class JsonTypedObject implements Parcelable {

    // Because T is erased, value can hold any object, and no conversion to T is applied.
    public static class NamedValue<T> extends JsonTypedObject {
        @JsonField
        @JsonNullable
        public String name;
        @JsonField
        @JsonNullable
        public T value;

        /**
         * Makes one pair per key in keys() order, sized by length() so every slot is filled.
         * Values are taken raw from get, so a nested object stays a JSONObject and a JSON null
         * stays JSONObject.NULL. For {"a":1,"b":"x"} it yields pair a with Integer 1 and pair b
         * with "x".
         */
        static NamedValue[] fromKeyValues(JSONObject jsonObject) throws JSONException {
            Iterator<String> nameIter = jsonObject.keys();
            NamedValue[] objects = new NamedValue[jsonObject.length()];
            int i = 0;
            while (nameIter.hasNext()) {
                String name = nameIter.next();
                NamedValue obj = new NamedValue();
                obj.name = name;
                obj.value = jsonObject.get(name);
                objects[i] = obj;
                i++;
            }
            return objects;
        }
    }

    // Text that is not a JSON object throws JSONException before any instance is created.
    public static <T extends JsonTypedObject> T fromJson(String content, Class<T> cls) throws JSONException {
        return fromJson(new JSONObject(content), cls);
    }

    // cls needs an accessible no-argument constructor. Runtime failures from newInstance pass
    // through unchanged, while checked ones such as InstantiationException are wrapped in
    // RuntimeException.
    public static <T extends JsonTypedObject> T fromJson(JSONObject json, Class<T> cls) throws JSONException {
        JsonTypedObject obj;
        try {
            obj = cls.newInstance();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        obj.populateFields(json);
        return (T) obj;
    }

    // Every array element must be an object; getJSONObject throws JSONException at the first one
    // that is not. An empty array gives an empty T[].
    public static <T extends JsonTypedObject> T[] arrayFromJson(String content, Class<T> cls) throws JSONException {
        JSONArray array = new JSONArray(content);
        T[] objects = (T[]) Array.newInstance(cls, array.length());
        for (int i = 0; i < objects.length; i++) {
            objects[i] = fromJson(array.getJSONObject(i), cls);
        }
        return objects;
    }

    // getDeclaredFields is taken per class, subclass first, so inherited annotated fields are
    // filled as well.
    private void populateFields(JSONObject jsonObject) throws JSONException {
        Class<?> cls = this.getClass();
        while (cls != JsonTypedObject.class) {
            for (Field field : cls.getDeclaredFields()) {
                // Read before the try so both catch blocks can decide whether to swallow a
                // failure.
                JsonNullable jsonNullable = field.getAnnotation(JsonNullable.class);
                try {
                    field.setAccessible(true);
                    JsonField jsonField = field.getAnnotation(JsonField.class);
                    if (jsonField == null) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    // An empty name means the JSON key equals the Java field name.
                    String jsonName = jsonField.name().equals("") ? field.getName() : jsonField.name();
                    // A non-empty format marks a date field: the key is read as a string and
                    // parsed by SimpleDateFormat, bypassing convertValue. A ParseException lands
                    // in the generic catch below.
                    if (!jsonField.format().equals("")) {
                        SimpleDateFormat sdf = new SimpleDateFormat(jsonField.format());
                        if (!jsonField.timeZone().equals("")) {
                            sdf.setTimeZone(TimeZone.getTimeZone(jsonField.timeZone()));
                        }
                        setField(field, sdf.parse(jsonObject.getString(jsonName)));
                        continue;
                    }
                    // get throws JSONException for a missing key, so a missing required field
                    // fails here while a missing nullable field is left unchanged.
                    Object value = convertValue(jsonObject.get(jsonName), type, jsonField);
                    // A JSON null converts to null and is never written, so a nullable field keeps
                    // its initial value, such as null or 0.
                    if (value != null) {
                        setField(field, value);
                    } else if (jsonNullable == null) {
                        throw new JSONException("Null at " + cls.getName() + "." + field.getName());
                    }
                } catch (JSONException je) {
                    if (jsonNullable == null) {
                        throw je;
                    }
                } catch (Exception e) {
                    if (jsonNullable == null) {
                        throw new RuntimeException("Error assigning " + cls.getName() + "." + field.getName() + " Caused by:", e);
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        // Hooks run only once all fields across the hierarchy are set, with onJsonLoaded first.
        onJsonLoaded(jsonObject);
        onLoaded();
    }

    @Override
    public String toString() {
        String text;
        // Returns the literal text invalid json instead of propagating JSONException.
        try {
            text = toJsonObject().toString();
        } catch (JSONException e) {
            text = "invalid json";
        }
        return text;
    }

    // Keys are Java field names, and fields holding null are left out. Primitive fields box to
    // non-null values and so always appear when their annotations pass JsonFieldAnnotationFilter.
    protected JSONObject toJsonObject()
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        Class<?> cls = this.getClass();
        while (cls != JsonTypedObject.class) {
            for (Field field : cls.getDeclaredFields()) {
                field.setAccessible(true);
                if (Collections2.filter(Arrays.asList(field.getDeclaredAnnotations()), new JsonFieldAnnotationFilter(this)).isEmpty())
                    continue;
                try {
                    if (field.get(this) != null)
                        jsonObject.put(field.getName(), toJsonValue(field.get(this), field));
                } catch (IllegalAccessException e) {
                    jsonObject.put(field.getName(), "\"<IllegalAccess>\"");
                }
            }
            cls = cls.getSuperclass();
        }
        return jsonObject;
    }

    // Strings pass through as they are. A Date is formatted with the owning field's JsonField
    // pattern and time zone. Arrays become JSONArrays whose elements are converted recursively
    // without a field, using JSONObject.NULL for null slots. Nested objects become JSONObjects,
    // and numbers and booleans are returned unchanged.
    private Object toJsonValue(Object value, Field field) throws IllegalAccessException, JSONException {
        if (value instanceof String) return value;
        if (value instanceof Date) {
            JsonField jsonField = field.getAnnotation(JsonField.class);
            SimpleDateFormat sdf = new SimpleDateFormat(jsonField.format());
            if (!jsonField.timeZone().equals("")) {
                sdf.setTimeZone(TimeZone.getTimeZone(jsonField.timeZone()));
            }
            value = sdf.format(field.get(this));
        } else if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(Array.get(value, i) != null ? toJsonValue(Array.get(value, i), null) : JSONObject.NULL);
            }
            value = array;
        } else if (value instanceof JsonTypedObject) {
            value = ((JsonTypedObject) value).toJsonObject();
        }
        return value;
    }

    // An IllegalArgumentException is rethrown as JSONException with the same stack trace, so
    // populateFields treats it like any JSON error.
    private void setField(Field field, Object value) throws JSONException {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException iae) {
            JSONException e = new JSONException(iae.getMessage());
            e.setStackTrace(iae.getStackTrace());
            throw e;
        }
    }

    // Used for array elements, where no JsonField applies, so the arraySize check only happens for
    // top-level fields.
    private static Object convertValue(Object value, Class<?> cls)
            throws JSONException {
        return convertValue(value, cls, null);
    }

    // JSONObject.NULL becomes null, and a Java null becomes the type's default: 0 or false for
    // primitives, null otherwise. A primitive class such as double is never assignable from a
    // wrapper, so a double field given JSON 31 as Integer reaches the Double branch and gets 31.0.
    private static Object convertValue(Object value, Class<?> cls, JsonField jsonField)
            throws JSONException {
        if (value == JSONObject.NULL) {
            value = null;
        } else if (value == null) {
            value = Defaults.defaultValue(cls);
        } else if (!cls.isAssignableFrom(value.getClass())) {
            // These branches match wrapper and primitive fields alike. For example, 2.7 into an
            // Integer or int field gives 2, and 300 into a Byte gives 44; Field.set unboxes the
            // converted value into a primitive field.
            if (Primitives.wrap(cls).isAssignableFrom(Float.class)) {
                value = ((Number) value).floatValue();
            } else if (Primitives.wrap(cls).isAssignableFrom(Double.class)) {
                value = ((Number) value).doubleValue();
            } else if (Primitives.wrap(cls).isAssignableFrom(Byte.class)) {
                value = ((Number) value).byteValue();
            } else if (Primitives.wrap(cls).isAssignableFrom(Short.class)) {
                value = ((Number) value).shortValue();
            } else if (Primitives.wrap(cls).isAssignableFrom(Integer.class)) {
                value = ((Number) value).intValue();
            } else if (Primitives.wrap(cls).isAssignableFrom(Long.class)) {
                value = ((Number) value).longValue();
            } else if (value instanceof JSONObject) {
                if (cls.isArray() && cls.getComponentType() == NamedValue.class) {
                    value = NamedValue.fromKeyValues((JSONObject) value);
                } else {
                    value = fromJson((JSONObject) value, (Class) cls);
                }
            } else if (value instanceof JSONArray) {
                // arraySize -1 disables the check. Any other value must equal the JSON array
                // length exactly, or the RuntimeException becomes an Error assigning failure
                // unless the field is nullable.
                if (jsonField != null && jsonField.arraySize() > -1 && ((JSONArray) value).length() != jsonField.arraySize()) {
                    throw new RuntimeException("Array size doesn't match.");
                }
                value = convertArray((JSONArray) value, cls);
            } else if (cls.isEnum()) {
                // The string must be the exact constant name; an unknown name throws
                // IllegalArgumentException.
                value = Enum.valueOf((Class) cls, (String) value);
            }
        }
        // A value that matches no branch, such as a string for an int field, is returned
        // unchanged; Field.set then rejects it and setField turns that into JSONException.
        return value;
    }

    // Builds an array of cls's component type, which may be primitive because Array.set unwraps
    // boxed values. Each element goes through convertValue, so nested arrays recurse; for
    // NamedValue[][], each object in the outer JSON array becomes one NamedValue[].
    private static Object convertArray(JSONArray array, Class<?> cls)
            throws JSONException {
        Object newArray = Array.newInstance(cls.getComponentType(), array.length());
        for (int i = 0; i < array.length(); i++) {
            Array.set(newArray, i, convertValue(array.get(i), cls.getComponentType()));
        }
        return newArray;
    }

    // Called after onJsonLoaded, once every field is set; the default does nothing.
    protected void onLoaded() throws JSONException {
    }

    // Receives the same JSONObject the fields were read from, including keys no annotated field
    // covers; the default does nothing.
    protected void onJsonLoaded(JSONObject jsonObject) throws JSONException {
    }

    // name overrides the key and format switches to date parsing and formatting. timeZone applies
    // only together with a format; without it SimpleDateFormat uses its default zone. arraySize -1
    // accepts any length.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonField {
        String name() default "";

        String format() default "";

        String timeZone() default "";

        int arraySize() default -1;
    }

    // Lets a field be absent, null or unconvertible without failing the parse; such a field keeps
    // the value it already held.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonNullable {
    }

    public static final Parcelable.Creator<JsonTypedObject> CREATOR = new JsonTypedObjectCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    // Writes the runtime class first, then each JsonField field, subclass first, in
    // getDeclaredFields order. A reader must consume values in this same order and by the same
    // type rules. A Date is written as a 0/1 presence flag followed by epoch milliseconds. Nested
    // objects go through writeParcelable because this class is Parcelable, and boxed primitives
    // and strings go through writeValue.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            Class<?> cls = getClass();
            dest.writeSerializable(cls);
            while (cls != JsonTypedObject.class) {
                for (Field field : cls.getDeclaredFields()) {
                    if (field.getAnnotation(JsonField.class) == null)
                        continue;
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    Object value = field.get(this);
                    if (Parcelable.class.isAssignableFrom(type)) {
                        dest.writeParcelable((Parcelable) value, flags);
                    } else if (Date.class.isAssignableFrom(type)) {
                        dest.writeInt(value == null ? 0 : 1);
                        if (value != null) {
                            dest.writeLong(((Date) value).getTime());
                        }
                    } else if (Parcelable[].class.isAssignableFrom(type)) {
                        dest.writeParcelableArray((Parcelable[]) value, flags);
                    } else {
                        dest.writeValue(value);
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected void onParcelRead(Parcel source) throws JSONException {
    }
}
