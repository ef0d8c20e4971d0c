/*
 * Where a plugin keeps its records: rows of text fields, grouped in namespaces. A row is written
 * whole and replaces what was there. Implementations are safe to call from several threads.
 */
package net.beltaza.keyall.lib.storage;

import java.util.Map;

/**
 * Rows of string fields in namespaces.
 */
public interface Storage {

    /** Every row of a namespace: row key -> field -> value. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces the row {@code key} with these fields. */
    void write(String namespace, String key, Map<String, String> fields);

    /** Removes the row {@code key}; a missing row is no error. */
    void delete(String namespace, String key);

    /** Makes every write so far durable. */
    void flush();

    /** Flushes and releases the storage; it is not used again. */
    void close();
}
