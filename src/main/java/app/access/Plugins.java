/*
 * Holds one shared instance only; the private constructor stops any other from being made.
 */
package app.access;

/**
 * Process-wide plugin registry. Application.onCreate reads instance so the class is initialized
 * before any receiver is registered.
 */
public final class Plugins {
    public static final Plugins instance = new Plugins();

    private Plugins() {
    }
}
