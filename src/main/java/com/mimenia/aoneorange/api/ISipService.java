package com.mimenia.aoneorange.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SIP service's interface for the screens. Same process only: the binder handed to a
 * binding is the service's own Stub, so no marshalling is done.
 */
public interface ISipService extends IInterface {

    /** Calls the callee through the account; options may hold "opt_call_extra_headers". */
    void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

    /** The calls the SIP stack knows of. */
    SipCallSession[] getCalls() throws RemoteException;

    abstract class Stub extends Binder implements ISipService {

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The service behind a binder from a binding, or null when it is none of ours. */
        public static ISipService asInterface(IBinder obj) {
            if (obj instanceof ISipService) {
                return (ISipService) obj;
            }
            return null;
        }
    }
}
