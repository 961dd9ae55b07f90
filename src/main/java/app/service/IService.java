/*
 * Binder interface for the service, offering a status query plus registering and unregistering
 * ServiceCallback listeners.
 */
package app.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface IService extends IInterface {
    int getStatus();

    void registerCallback(ServiceCallback callback) throws RemoteException;

    void unregisterCallback(ServiceCallback callback) throws RemoteException;
}
