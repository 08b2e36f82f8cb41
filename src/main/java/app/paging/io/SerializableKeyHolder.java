/*
 * Serializable wrapper whose equality and hash code come from the held Key. The key is transient,
 * so default serialization skips it and leaves it null after deserialization.
 */
package app.paging.io;

import app.keys.Key;

import java.io.Serializable;

public final class SerializableKeyHolder implements Serializable {

  public transient Key key;

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof SerializableKeyHolder)) {
      return false;
    }
    SerializableKeyHolder that = (SerializableKeyHolder) other;
    // Requires a non-null key; with a null key this throws NullPointerException.
    return key.equals(that.key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

}
