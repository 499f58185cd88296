/*
 * Supplies a default value chosen by kind: kind 0 gives the Integer 0, kind 1 a fixed path string
 * under Android's /data/local/tmp, and any other kind a new empty HashSet on each call.
 */
package app.update;

import java.util.HashSet;
import java.util.function.Supplier;

public final class DefaultSupplier implements Supplier {
    public final int kind;

    public DefaultSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        return switch (this.kind) {
            case 0 -> 0;
            case 1 -> "/data/local/tmp/vstool_auto_v1";
            default -> new HashSet();
        };
    }
}
