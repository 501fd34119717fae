/*
 * Pairs a field name with properties keyed by class; equals and hashCode both use the name and the
 * map, so equal descriptors hash alike.
 */
package serial.writer;

import java.util.Collections;
import java.util.Map;

 /** Дискриптор поля */
public final class FieldDescriptor {
	/** Имя поля */
	public final String name;
	/** Свойства поля */
	public final Map<Class<?>, Object> properties;

	public FieldDescriptor(String name, Map<Class<?>, Object> properties) {
		this.name = name;
		this.properties = properties;
	}

	/**
	 * Создание дескриптора без свойств
	 * @param name имя поля
	 */
	public static FieldDescriptor of(String name) {
		return new FieldDescriptor(name, Collections.emptyMap());
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FieldDescriptor)) return false;
		FieldDescriptor other = (FieldDescriptor) o;
		// True only when both the names and the property maps are equal; a null name throws here.
		return !this.name.equals(other.name) || !this.properties.equals(other.properties) ? false : true;
	}

	public int hashCode() {
		int result = this.name.hashCode();
		result = result * 31 + this.properties.hashCode();
		return result;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FieldDescriptor{");
		builder.append("name=").append(this.name);
		// Only the property values are printed, not their class keys.
		builder.append(", properties=").append(this.properties.values());
		builder.append("}");
		return builder.toString();
	}
}
