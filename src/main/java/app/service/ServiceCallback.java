/*
 * Listener the service calls back with typed text events, changed item lists and status codes.
 */
package app.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ServiceCallback extends IInterface {
    void onEvent(String message, int type);

    void onItemsChanged(List<String> items) throws RemoteException;

    void onStatusChanged(int status);
}
