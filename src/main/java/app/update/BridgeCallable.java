/*
 * Runs one of three bridge calls as a Callable, chosen by kind. Kind 0 passes the string argument
 * to stageAbort, kind 1 passes it to stageCommit, and any other kind registers the bridge
 * connection with the user service. call always returns null.
 */
package app.update;

import android.os.RemoteException;

import com.alsatec.luainstaller.BridgeConnection;
import com.alsatec.luainstaller.IBridge;

import java.util.concurrent.Callable;

public final class BridgeCallable implements Callable {
	public final Object target;
	public final Object argument;
	public final int kind;
	public BridgeCallable(Object target, Object argument, int kind) { this.kind = kind; this.argument = argument; this.target = target; }
	@Override public final Object call() throws RemoteException { switch (kind) { default -> {
            var current = (BridgeConnection) target; var runningService = (ServiceHandle) argument;
            // The connection is added to the binder connection's callbacks before addUserService
            // is called. A RemoteException from that call is rethrown unchecked, and an already
            // released connection is skipped entirely.
            if (!current.released) { final BinderConnection connection = ShizukuServiceConnection.get(runningService); connection.callbacks.add(current); try { ServiceBridge.getService().addUserService(connection, ServiceHandle.toArguments(runningService)); } catch (RemoteException exception) { throw new RuntimeException(exception); } }
        } case 0 -> ((IBridge) target).stageAbort((String) argument); case 1 -> ((IBridge) target).stageCommit((String) argument); } return null; }
}
