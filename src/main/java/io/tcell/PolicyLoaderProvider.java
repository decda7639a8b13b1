/*
 * Single-method source of a PolicyLoader for callers that need one.
 */
package io.tcell;

public interface PolicyLoaderProvider {

    PolicyLoader get();
}
