package model;

/**
 * A value handed through FlagToggler.apply unchanged; the cast there only checks its type.
 */
public class StateValue {
}
