package K0;

/** Stand-in for Guava's Predicate (minified K0.e_2). */
public interface e_2 {
    boolean apply(Object input);
}
