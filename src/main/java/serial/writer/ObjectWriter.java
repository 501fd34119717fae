package serial.writer;

/** Объектный писатель, выполняющий сериализацию данных */
public interface ObjectWriter<T> extends ValueWriter<T, FieldEncoder> {
}
