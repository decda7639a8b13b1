/*
 * Checked IOException subtype that carries only a message, for failed writes to a file cache.
 */
package io.tcell.cache;

import java.io.IOException;

public class CouldNotWriteToFilecacheException extends IOException {
    public CouldNotWriteToFilecacheException(String message) {
        super(message);
    }
}
