// Stand-in for the native core's callback interface: receives one answer or event string.
package net.syvavel.app.core;

public interface CoreCallback {
    void onResult(String result);
}
