/*
 * Defines a binder interface that delivers a result code and an optional Bundle across processes.
 * The stub side, subclassed by receivers, decodes incoming transactions and calls onReceiveResult.
 * asInterface returns the local object when the binder lives in this process and otherwise wraps
 * it in a proxy. The proxy encodes the same call into a Parcel and sends it one-way, so stub
 * decoding and proxy encoding must keep the same field order.
 */
package result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {
    void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException;

    public abstract static class ResultCallbackStub extends Binder implements ResultCallback {

        public ResultCallbackStub() {
            // Registering the descriptor lets queryLocalInterface in this process return this
            // object directly, which skips parceling.
            this.attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static ResultCallback getDefaultImpl() {
            return ResultCallbackStub.ResultCallbackProxy.defaultImpl;
        }

        public static ResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
                return iin instanceof ResultCallback ? (ResultCallback) iin : new ResultCallbackProxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the first call code carries a result. The interface code replies with the
            // descriptor, and every other code goes to Binder's default handling.
            switch (code) {
                case IBinder.FIRST_CALL_TRANSACTION:
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    int resultCode = data.readInt();
                    Bundle resultData;
                    // A non-zero int marks that a Bundle follows and zero means null, matching the
                    // 1 or 0 marker the proxy writes.
                    if (0 != data.readInt()) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }

                    this.onReceiveResult(resultCode, resultData);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Wraps a binder from another process. defaultImpl, when set, is the fallback the proxy
         * uses if transact reports failure.
         */
        private static class ResultCallbackProxy implements ResultCallback {
            public static ResultCallback defaultImpl;
            private IBinder remote;

            ResultCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    _data.writeInt(resultCode);
                    if (resultData != null) {
                        _data.writeInt(1);
                        resultData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // FLAG_ONEWAY makes the call one-way, so no reply Parcel is used and the caller
                    // does not wait. The default implementation runs only when transact returns
                    // false.
                    if (!this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, null, IBinder.FLAG_ONEWAY) && ResultCallbackStub.getDefaultImpl() != null) {
                        ResultCallbackStub.getDefaultImpl().onReceiveResult(resultCode, resultData);
                    }
                } finally {
                    // The obtained Parcel is returned to the pool even if writing or transact
                    // throws.
                    _data.recycle();
                }

            }

            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
