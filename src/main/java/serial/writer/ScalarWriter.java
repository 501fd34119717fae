package serial.writer;

import java.io.IOException;

/** Получает данные и отправляет их процессу записи */
public interface ScalarWriter {
	/**
	 * Returns a ScalarWriter so several scalar writes can be chained.
	 */
	ScalarWriter writeString(String value) throws IOException;

	ScalarWriter writeBoolean(boolean value) throws IOException;
}
