/*
 * Pairs a message with its creation time in public, mutable fields.
 */
package io.tcell;

public class Timestamped<T> {
    public Long creationTime;
    public T message;
    public Timestamped(Long creationTime, T message) {
        this.creationTime = creationTime;
        this.message = message;
    }
}
