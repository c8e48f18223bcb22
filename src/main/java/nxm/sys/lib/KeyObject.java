package nxm.sys.lib;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 *  Sets and gets the keys of an object by reflection: a public set/get method of the key's name
 *  (case-insensitive), else a public field.
 */
public class KeyObject {

	public static void setKey(Object obj, String key, Object value){
		try {
			Method found = null;
			for (Method m : obj.getClass().getMethods()){
				// The name is matched case-insensitively, so key "polltime" finds setPollTime.
				if (m.getName().equalsIgnoreCase("set"+key) && m.getParameterCount() == 1){
					// A method whose parameter takes the value as it is wins over one that needs a conversion.
					if (found == null || wrap(m.getParameterTypes()[0]).isInstance(value)) found = m;
				}
			}
			// Among setters that need a conversion, the first one listed is kept; getMethods gives
			// no fixed order.
			if (found != null){
				found.invoke(obj, convert(value, found.getParameterTypes()[0]));
				return;
			}
			Field f = field(obj, key);
			f.set(obj, convert(value, f.getType()));
		} catch (MidasException e){
			// Passed on as is, so a missing key's message is not wrapped twice.
			throw e;
		} catch (Exception e){
			// This also covers an exception thrown inside the setter or getter.
			throw new MidasException("Can not set key "+key+" of "+obj.getClass().getName()+": "+e);
		}
	}

	public static Object getKey(Object obj, String key){
		try {
			for (Method m : obj.getClass().getMethods()){
				if (m.getName().equalsIgnoreCase("get"+key) && m.getParameterCount() == 0) return m.invoke(obj);
			}
			return field(obj, key).get(obj);
		} catch (MidasException e){
			throw e;
		} catch (Exception e){
			throw new MidasException("Can not get key "+key+" of "+obj.getClass().getName()+": "+e);
		}
	}

	private static Field field(Object obj, String key){
		// Public fields only, inherited ones included.
		for (Field f : obj.getClass().getFields()){
			if (f.getName().equalsIgnoreCase(key)) return f;
		}
		throw new MidasException("Key "+key+" not found in "+obj.getClass().getName());
	}

	private static Class<?> wrap(Class<?> type){
		if (type == int.class) return Integer.class;
		if (type == double.class) return Double.class;
		if (type == boolean.class) return Boolean.class;
		if (type == long.class) return Long.class;
		if (type == float.class) return Float.class;
		// byte, short and char are not mapped, so convert leaves values for them unchanged.
		return type;
	}

	/** Converts a String or Number value to the given type. */
	private static Object convert(Object value, Class<?> type){
		type = wrap(type);
		// A value that is neither a String nor a Number, null included, is passed on unchanged.
		if (type.isInstance(value) || !(value instanceof String || value instanceof Number)) return value;
		if (type == String.class) return value.toString();
		// Only "1" or "true" in any case gives true; "ON" and "YES" give false, unlike
		// Args.getState.
		if (type == Boolean.class) return Boolean.valueOf(value.toString().equals("1") || value.toString().equalsIgnoreCase("TRUE"));
		double d = (value instanceof Number) ? ((Number)value).doubleValue() : Double.parseDouble(value.toString());
		// Cut toward zero: "2.9" gives 2 and "-2.9" gives -2. A string that is not a number throws
		// NumberFormatException here.
		if (type == Integer.class) return (int)d;
		if (type == Long.class) return (long)d;
		if (type == Float.class) return (float)d;
		if (type == Double.class) return d;
		return value;
	}
}
