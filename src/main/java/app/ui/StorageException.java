/*
 * Abstract IOException subtype; only its concrete subclasses can be instantiated.
 */
package app.ui;

import java.io.IOException;

public abstract class StorageException extends IOException {}
