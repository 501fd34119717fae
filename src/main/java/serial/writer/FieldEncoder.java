/*
 * Encodes named fields; each method returns a FieldEncoder so calls can be chained.
 */
package serial.writer;

import java.io.IOException;

/** Посылает поля данных соответствуюшему писателю */
public interface FieldEncoder {
	FieldEncoder encodeObject(FieldDescriptor field, Object value) throws IOException;

	FieldEncoder encodeLong(FieldDescriptor field, long value) throws IOException;

	FieldEncoder encodeInt(FieldDescriptor field, int value) throws IOException;
}
