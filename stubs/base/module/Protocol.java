/* Stand-in for the chat client that loads this module: a server message, a type name with named values. */
package base.module;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Protocol {
	private final String type;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public Protocol(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return type;
	}

	public boolean isType(String t) {
		return type.equals(t);
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public Protocol set(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public void setString(String key, String value) {
		set(key, value);
	}

	@SuppressWarnings("unchecked")
	public Protocol addToArray(String key, Object value) {
		Vector<Object> array = getArray(key);
		array.add(value);
		return set(key, array);
	}

	public String getString(String key) {
		Object v = values.get(key);
		return v == null ? null : v.toString();
	}

	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(values.get(key));
	}

	public byte getByte(String key) {
		return (byte) getLong(key);
	}

	public short getShort(String key) {
		return (short) getLong(key);
	}

	public long getLong(String key) {
		Object v = values.get(key);
		return v == null ? 0 : ((Number) v).longValue();
	}

	@SuppressWarnings("rawtypes")
	public Vector getArray(String key) {
		Object v = values.get(key);
		return v instanceof Vector ? (Vector) v : new Vector<Object>();
	}

	@Override
	public String toString() {
		return type + " " + values;
	}
}
