/*
 * Callback given to a Client at creation; it receives each event as a type name and a payload
 * string.
 */
package io.github.weltaria.gm.bridge;

public interface Sink {
    void onEvent(String eventType, String json);
}
