/*
 * A delayed check posted once a pairing port is found. If the same session is still current and
 * PairingService is still busy, it posts status 7 reporting that the pairing window has expired.
 */
package app.update;

import com.alsatec.luainstaller.PairingService;

public final class PairingWindowExpiry implements Runnable {

    public final PairingService service;
    public final long token;

    public PairingWindowExpiry(PairingService service, long token, int sequence) {
        this.service = service;
        this.token = token;
    }

    @Override
    public final void run() {
        if (PairingService.sessionTokens.matches(token) && PairingService.busy) {
            service.postStatus(token, 7, "配对窗口已过期，请点击“首次配对”重新打开新的窗口。", false);
        }
    }
}
