package app.function;

/**
 * A function from one value to another, as the merged callback classes implement it
 * (NoOpCallback, IntArgAction, FlagToggler); each kind says what apply returns.
 */
public interface Mapper {
    Object apply(Object input);
}
