package app.net;

import java.net.URI;

/**
 * A URL text; build() gives its normalized form (java.net.URI normalization) as a new value.
 * Equal texts are equal values, so StatusCodes can collect them in a set.
 */
public final class UrlBuilder {
    public final String value;

    public UrlBuilder(String value) {
        this.value = value;
    }

    public UrlBuilder build() {
        return new UrlBuilder(URI.create(value).normalize().toString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UrlBuilder && ((UrlBuilder) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
