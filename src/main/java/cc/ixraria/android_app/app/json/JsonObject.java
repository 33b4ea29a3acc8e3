/*
 * Maps org.json objects onto Java objects by reflection, and back. fromJson builds a subclass
 * through its no-argument constructor. populateFields then walks from the concrete class up to
 * JsonObject, filling each field marked JsonField from its key through convertValueAnnotated or a
 * SimpleDateFormat, and finally calls onParse and onPostParse. toJsonObject walks the same
 * hierarchy to rebuild JSON for toString, and writeToParcel writes the class followed by each
 * marked field.
 */
package cc.ixraria.android_app.app.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Defaults;
import com.google.common.collect.Collections2;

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

public abstract class JsonObject implements Parcelable {
	
	/**
	 * Checked reflection failures while instantiating are wrapped in RuntimeException, while parse
	 * failures come out of populateFields as JSONException.
	 */
	public static <T extends JsonObject> T fromJson(JSONObject json, Class<T> type) throws JSONException {
		JsonObject ret;
		try {
			ret = type.newInstance();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ret.populateFields(json);
		return (T) ret;
	}
	
	public static <T extends JsonObject> T fromJsonString(String json, Class<T> type) throws JSONException {
		return fromJson(new JSONObject(json), type);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends JsonObject> T[] arrayFromJsonString(String json, Class<T> type) throws JSONException {
		return arrayFromJson(new JSONArray(json), type);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends JsonObject> T[] arrayFromJson(JSONArray json, Class<T> type) throws JSONException {
		// Array.newInstance gives the array the runtime component type T, so the unchecked cast to
		// T[] holds for the caller.
		T[] ret = (T[]) Array.newInstance(type, json.length());
		for (int i = 0; i < ret.length; ++i)
			ret[i] = fromJson(json.getJSONObject(i), type);
		return ret;
	}
	
	/**
	 * Subclass hooks run once, after every marked field in the hierarchy is set; onParse gets the
	 * raw JSON to fill what the reflective pass could not.
	 */
	protected void onParse(JSONObject json) throws JSONException {}
	protected void onPostParse() throws JSONException {}
	
	protected void onParcelRead(Parcel in) throws JSONException {}
	
	private void populateFields(JSONObject json) throws JSONException {
	
		// Walk up the class hierarchy, to gather fields from super classes.
		Class<?> cls = getClass();
		while (cls != JsonObject.class) {
			for (Field field : cls.getDeclaredFields()) {
				JsonField field_anno = field.getAnnotation(JsonField.class);
				try {
					field.setAccessible(true);
					
					// Only fields annotated with "JsonField" will be processed.
					if (field_anno != null) {
						Class<?> type = field.getType();
					
						// If no explicit json key is defined, use the field name.
						String key = field_anno.jsonKey().equals("") ? field.getName() : field_anno.jsonKey();
						
						if (field_anno.dateFormat().equals("")) {
							// No date format: convert the json value to the field's type.
							Object value = convertValueAnnotated(json.get(key), type, field_anno);
							// A missing key makes json.get throw JSONException, and a JSON null
							// converts to null. Either way an optional field keeps its prior value
							// and a required one fails; {"quality": null} leaves Weather.quality
							// unset.
							if (value != null) {
								setFieldValue(field, value);
							} else if (!field_anno.optional()) {
								throw new JSONException("Null at " + cls.getName() + "." + field.getName());
							}
						} else {
							// Need to parse as date type.
							SimpleDateFormat df = new SimpleDateFormat(field_anno.dateFormat());
							if (!field_anno.timeZone().equals("")) {
								String time_zone = field_anno.timeZone();
								// A $-prefixed zone names a key holding the zone id; when the JSON
								// holds null there, the public field of that name on this object
								// supplies it instead.
								if (time_zone.startsWith("$")) {
									Object json_tz = json.get(time_zone.substring(1));
									if (json_tz != null && json_tz != JSONObject.NULL) {
										time_zone = (String) json_tz;
									} else {
										try {
											time_zone = (String) getClass().getField(time_zone.substring(1)).get(this);
										} catch (NoSuchFieldException e) {
											throw new JSONException("error formating "
													+ field.getName());
										}
									}
								}
								// TimeZone.getTimeZone falls back to GMT for an unrecognised id;
								// with no timeZone the device default applies.
								df.setTimeZone(TimeZone.getTimeZone(time_zone));
							}
							setFieldValue(field, df.parse(json.getString(key)));
						}
					}
				} catch (JSONException e) {
					// An optional field swallows any failure and keeps its value; a required one
					// rethrows JSONException as is and wraps others, such as NumberFormatException
					// or ParseException, in RuntimeException.
					if (!field_anno.optional())
						throw e;
				} catch (Exception e) {
					if (!field_anno.optional())
						throw new RuntimeException("Error assigning " + cls.getName() + "."
								+ field.getName() + " Caused by:", e);
				}
			}
			cls = cls.getSuperclass();
		}
		
		onParse(json);
		onPostParse();
	}
	
	@Override
	public String toString() {
		try {
			return toJsonObject().toString();
		} catch (JSONException e) {
			return "invalid json";
		}
	}
	
	protected JSONObject toJsonObject() throws JSONException {
		JSONObject ret = new JSONObject();
		
		// Walk up the class hierarchy, to gather fields from super classes.
		Class<? extends Object> cls = getClass();
		while (cls != JsonObject.class) {
			for (Field field : cls.getDeclaredFields()) {
				field.setAccessible(true);
				
				// Only fields accepted by JsonFieldAnnotationFilter are written; null values are
				// omitted and the key is the field name, not jsonKey.
				if (!Collections2.filter(Arrays.asList(field.getDeclaredAnnotations()),
						new JsonFieldAnnotationFilter(this)).isEmpty()) {
					try {
						if (field.get(this) != null)
							ret.put(field.getName(), toJsonValue(field.get(this), field));
					} catch (IllegalAccessException e) {
						ret.put(field.getName(), "\"<IllegalAccess>\"");
					}
				}
			}
			cls = cls.getSuperclass();
		}
		return ret;
	}
	
	/**
	 * Strings and unmatched values such as boxed numbers pass through, dates use the field's
	 * dateFormat and timeZone, arrays convert element by element and nested JsonObjects become
	 * nested JSONObjects.
	 */
	private Object toJsonValue(Object object, Field field) throws IllegalAccessException, JSONException {
		Object ret;
		if (object instanceof String) {
			ret = object;
		} else if (object instanceof Date) {
			JsonField annotation = field.getAnnotation(JsonField.class);
			SimpleDateFormat sdf = new SimpleDateFormat(annotation.dateFormat());
			if (!annotation.timeZone().equals("")) {
				String time_zone = annotation.timeZone();
				if (time_zone.startsWith("$")) {
					try {
						time_zone = (String) getClass().getField(time_zone.substring(1)).get(this);
					} catch (NoSuchFieldException e) {
						throw new JSONException("error formating " + field.getName());
					}
				}
				sdf.setTimeZone(TimeZone.getTimeZone(time_zone));
			}
			ret = sdf.format(object);
		} else if (object.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(object); ++i)
				array.put(Array.get(object, i) != null ? toJsonValue(Array.get(object, i), null) : JSONObject.NULL);
			ret = array;
		} else if (object instanceof JsonObject) {
			ret = ((JsonObject) object).toJsonObject();
		} else {
			ret = object;
		}
		return ret;
	}

	// Assign a field it's json value.
	private void setFieldValue(Field field, Object object) throws JSONException {
		try {
			field.set(this, object);
		} catch (IllegalAccessException e) {
			// We already make the field accessible
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			// Type of value doesn't correspond to type of field.
			// Change this to JSONException.
			JSONException new_e = new JSONException(e.getMessage());
			new_e.setStackTrace(e.getStackTrace());
			throw new_e;
		}
	}
	
	// Convert a json value into an object of the given java type.
	private static Object convertValue(Object object, Class<?> type) throws JSONException {
		return convertValueAnnotated(object, type, null);
	}
	
	/**
	 * Cases are tried in order, primitives, boxed numbers, objects, arrays, enums, and the first
	 * match wins; an already assignable value returns unchanged. JSON 5 for a double field becomes
	 * 5.0, "12" for an int becomes 12, and "abc" throws NumberFormatException.
	 */
	private static Object convertValueAnnotated(Object object, Class<?> type, JsonField field) throws JSONException {
		// JSONObject.NULL becomes null; a Java null becomes Guava's default for the type, zero or
		// false for primitives and null otherwise.
		if (object == JSONObject.NULL) {
			object = null;
		} else if (object == null) {
			// No value: fall back to the default for the type.
			object = Defaults.defaultValue(type);
		} else if (!type.isAssignableFrom(object.getClass())) {
			if (type.isAssignableFrom(float.class)) {
				object = (object instanceof Number) ? ((Number) object).floatValue()
				    : Float.valueOf(object.toString());
			} else if (type.isAssignableFrom(double.class)) {
				object = (object instanceof Number) ? ((Number) object).doubleValue()
				    : Double.valueOf(object.toString());
			} else if (type.isAssignableFrom(byte.class)) {
				object = (object instanceof Number) ? ((Number) object).byteValue()
				    : Byte.valueOf(object.toString());
			} else if (type.isAssignableFrom(short.class)) {
				object = (object instanceof Number) ? ((Number) object).shortValue()
				    : Short.valueOf(object.toString());
			} else if (type.isAssignableFrom(int.class)) {
				object = (object instanceof Number) ? ((Number) object).intValue()
				    : Integer.valueOf(object.toString());
			} else if (type.isAssignableFrom(long.class)) {
				object = (object instanceof Number) ? ((Number) object).longValue()
				    : Long.valueOf(object.toString());
			} else if (type.isAssignableFrom(Float.class)) {
				object = (object instanceof Number) ? ((Number) object).floatValue()
				    : Float.valueOf(object.toString());
			} else if (type.isAssignableFrom(Double.class)) {
				object = (object instanceof Number) ? ((Number) object).doubleValue()
				    : Double.valueOf(object.toString());
			} else if (type.isAssignableFrom(Byte.class)) {
				object = (object instanceof Number) ? ((Number) object).byteValue()
				    : Byte.valueOf(object.toString());
			} else if (type.isAssignableFrom(Short.class)) {
				object = (object instanceof Number) ? ((Number) object).shortValue()
				    : Short.valueOf(object.toString());
			} else if (type.isAssignableFrom(Integer.class)) {
				object = (object instanceof Number) ? ((Number) object).intValue()
				    : Integer.valueOf(object.toString());
			} else if (type.isAssignableFrom(Long.class)) {
				object = (object instanceof Number) ? ((Number) object).longValue()
				    : Long.valueOf(object.toString());
			} else if (object instanceof JSONObject) {
				// An object aimed at a NamedValue array becomes one pair per key; otherwise it
				// parses as a nested JsonObject of the field type.
				if (type.isArray() && type.getComponentType() == NamedValue.class) {
					object = NamedValue.fromKeyValues((JSONObject) object);
				} else {
					object = fromJson((JSONObject) object, (Class) type);
				}
			} else if (object instanceof JSONArray) {
				// With arraySize 2, [30, 22] passes and [30] throws, which populateFields wraps
				// unless the field is optional.
				if (field != null && field.arraySize() > -1
						&& ((JSONArray) object).length() != field.arraySize()) {
					throw new RuntimeException("Array size doesn't match.");
				}
				object = convertArray((JSONArray) object, type);
			} else if (type.isEnum()) {
				object = Enum.valueOf((Class) type, (String) object);
			}
		}
		return object;
	}
	
	/**
	 * Elements convert without an annotation, so arraySize checks only the outermost array.
	 */
	private static Object convertArray(JSONArray array, Class<?> type) throws JSONException {
		Class<?> arr_element = type.getComponentType();
		Object converted = Array.newInstance(arr_element, array.length());
		for (int i = 0; i < array.length(); ++i)
			Array.set(converted, i, convertValue(array.get(i), arr_element));
		return converted;
	}
	
	public static final Parcelable.Creator<JsonObject> CREATOR = new JsonTypedObjectCreator();
	
	@Override
	public int describeContents() {
		// Needed to implement Parcelable.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Walk up the class hierarchy, to gather fields from super classes.
		try {
			Class<?> cls = getClass();
			// The concrete class goes first so a reader knows which subclass to build.
			dest.writeSerializable(cls);
			while (cls != JsonObject.class) {
				for (Field field : cls.getDeclaredFields()) {
					// The layout is the marked fields in this walk order, subclass first, so any
					// reader must consume them in the same sequence.
					if (field.getAnnotation(JsonField.class) != null) {
						field.setAccessible(true);
						Class<?> type = field.getType();
						Object obj = field.get(this);
						if (Parcelable.class.isAssignableFrom(type)) {
							dest.writeParcelable((Parcelable) obj, flags);
						} else if (Date.class.isAssignableFrom(type)) {
							// Null writes only 0; a set date writes 1 and then getTime()
							// milliseconds.
							dest.writeInt(obj == null ? 0 : 1);
							if (obj != null)
								dest.writeLong(((Date) obj).getTime());
						} else if (Parcelable[].class.isAssignableFrom(type)) {
							dest.writeParcelableArray((Parcelable[]) obj, flags);
						} else {
							dest.writeValue(obj);
						}
					}
				}
				cls = cls.getSuperclass();
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * RUNTIME retention lets getAnnotation see the marker. jsonKey overrides the key for parsing,
	 * dateFormat switches to date parsing, timeZone holds a zone id or $-name, optional tolerates
	 * failures, and arraySize of 0 or more fixes the JSON array length.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface JsonField {
		String jsonKey() default "";
		
		String dateFormat() default "";
		
		String timeZone() default "";
		
		boolean optional() default false;
		
		int arraySize() default -1;
	}
	
	/**
	 * fromKeyValues makes one pair per key in the JSONObject's iteration order, keeping each raw
	 * JSON value unconverted.
	 */
	public static class NamedValue<T> extends JsonObject {
		@JsonField(optional = true)
		public String name;
		
		@JsonField(optional = true)
		public T value;
		
		static NamedValue<?>[] fromKeyValues(JSONObject json) throws JSONException {
			@SuppressWarnings("unchecked")
			Iterator<String> names = json.keys();
			NamedValue<?>[] values = new NamedValue<?>[json.length()];
			for (int index = 0; names.hasNext(); ++index) {
				String name = names.next();
				NamedValue<Object> value = new NamedValue<Object>();
				value.name = name;
				value.value = json.get(name);
				values[index] = value;
			}
			return values;
		}
	}
}
