package app.function;

/**
 * One step that turns a value into another.
 */
public interface Transformer {
    Object transform(Object input);
}
