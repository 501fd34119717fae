package serial.writer;

/**
 * Скалярный писатель, выполняющий сериализацию значения через {@link ScalarWriter}.
 */
public interface TypedWriter<T> extends ValueWriter<T, ScalarWriter> {}
