/*
 * Carries a PairingService and a session token together and is passed when PairingTask starts the
 * service.
 */
package app.update;

import com.alsatec.luainstaller.PairingService;

public final class PairingListener {

    public final PairingService service;
    public final long token;

    public PairingListener(PairingService service, long token) {
        this.service = service;
        this.token = token;
    }
}
