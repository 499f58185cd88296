// Stand-in for the binder proxy of an object living in another process (Android's BinderProxy),
// used for the Shizuku server and the user services it starts, which run in-process here. Calls
// go through transact with parcels as across processes; kill() makes it dead as when that
// process ends: pings fail, calls throw DeadObjectException and every death recipient is told.
package stubs.shizuku;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

public final class RemoteBinder implements IBinder {
    public final Binder target;
    public volatile boolean alive = true;
    public final List<DeathRecipient> recipients = new ArrayList<>();

    public RemoteBinder(Binder target) {
        this.target = target;
    }

    /**
     * The remote process ends: every linked recipient is told once.
     */
    public void kill() {
        List<DeathRecipient> told;
        synchronized (recipients) {
            if (!alive) return;
            alive = false;
            told = new ArrayList<>(recipients);
            recipients.clear();
        }
        for (DeathRecipient recipient : told) {
            recipient.binderDied();
        }
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        if (!alive) throw new DeadObjectException();
        return target.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    /**
     * Null, as for any object of another process, so callers use the AIDL proxy.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        if (!alive) throw new DeadObjectException();
        target.dump(fd, args);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        if (!alive) throw new DeadObjectException();
        target.dumpAsync(fd, args);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
                             String[] args, ShellCallback shellCallback, ResultReceiver resultReceiver)
            throws RemoteException {
        throw new RemoteException("shell commands are not served");
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (!alive) throw new DeadObjectException();
        return target.transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        synchronized (recipients) {
            if (!alive) throw new DeadObjectException();
            recipients.add(recipient);
        }
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        synchronized (recipients) {
            return recipients.remove(recipient);
        }
    }
}
