/*
 * Turns start-up messages into PairingService progress updates at step 4 for one session token,
 * and is used as the progress callback when starting the service.
 */
package app.update;

import com.alsatec.luainstaller.PairingService;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

public final class StartProgressConsumer implements Consumer {

    public final PairingService service;
    public final long token;

    public StartProgressConsumer(PairingService service, long token) {
        this.service = service;
        this.token = token;
    }

    @Override
    public final void accept(Object obj) {
        // Items must be Strings. An interrupted post is rethrown as an unchecked
        // CancellationException, which PairingTask ignores for the current session.
        String message = (String) obj;
        try {
            service.postProgress(token, message, 4);
        } catch (InterruptedException e) {
            throw new CancellationException();
        }
    }
}
