package app.client;

/** Marks the constructor of ClientOptions that takes every option. */
interface ClientOptionsMarker {
}
