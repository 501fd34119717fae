package serial.writer;

import java.io.IOException;

/** Скалярный и объектный писатель, выполняющий сериализацию данных */
public interface ValueWriter<TValue,TContext> {
	/** Сериализация значения */
	void write(TValue value, TContext encoder ) throws IOException;
}
