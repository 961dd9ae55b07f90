package app.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * ServiceCallbackProxy sends onStatusChanged as code 1, onEvent 2, onItemsChanged 4.
 */
public interface ServiceCallback extends IInterface {
    void onEvent(String str, int i);

    void onItemsChanged(List<String> list) throws RemoteException;

    void onStatusChanged(int i);
}
