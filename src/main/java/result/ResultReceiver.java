/*
 * A Parcelable result receiver that can be sent to another process and called back from there.
 * Writing it to a Parcel stores a binder stub that routes incoming calls to onResult, either
 * directly or through a Handler. Reading it back yields a receiver whose send forwards through
 * that binder. The base onResult is empty, so subclasses override it to act on results.
 */
package result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.RestrictTo;

@SuppressLint({"BanParcelableUsage"})
@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP_PREFIX})
public class ResultReceiver implements Parcelable {
    ResultCallback remote;
    final Handler handler;
    final boolean deliverOnHandler;
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };

    // A receiver read from a Parcel has no handler and deliverOnHandler is false, so its send
    // always goes through remote.
    ResultReceiver(Parcel in) {
        this.deliverOnHandler = false;
        this.handler = null;
        this.remote = ResultCallback.ResultCallbackStub.asInterface(in.readStrongBinder());
    }

    protected void onResult(int resultCode, Bundle resultData) {
    }

    // With deliverOnHandler set, results stay local. Otherwise they go to remote: nothing happens
    // if remote is null, and a RemoteException is discarded, so send never reports whether
    // delivery succeeded.
    public void send(int resultCode, Bundle resultData) {
        if (this.deliverOnHandler) {
            if (this.handler != null) {
                this.handler.post(new ResultReceiver.ResultRunnable(resultCode, resultData));
            } else {
                this.onResult(resultCode, resultData);
            }
        } else if (this.remote != null) {
            try {
                this.remote.onReceiveResult(resultCode, resultData);
            } catch (RemoteException e) {
            }
        }

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Synchronized so concurrent writes create only one stub. Later writes reuse it, so every
        // copy points at the same binder.
        synchronized (this) {
            if (this.remote == null) {
                this.remote = new ResultReceiver.ReceiverStub();
            }

            out.writeStrongBinder(this.remote.asBinder());
        }
    }

    class ReceiverStub extends ResultCallback.ResultCallbackStub {
        ReceiverStub() {
        }

        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Incoming calls run onResult on the handler's thread when a handler exists, and
            // otherwise on the thread that delivered the call.
            if (ResultReceiver.this.handler != null) {
                ResultReceiver.this.handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onResult(resultCode, resultData);
            }

        }
    }

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            ResultReceiver.this.onResult(this.resultCode, this.resultData);
        }
    }
}
