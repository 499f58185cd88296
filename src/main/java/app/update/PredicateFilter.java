/*
 * Tests an item against a stored value, chosen by kind: kind 0 compares two NsdServiceInfo service
 * names with null-safe equality, and any other kind checks that a HandlerBinding's target is the
 * very same object as expected.
 */
package app.update;

import android.net.nsd.NsdServiceInfo;

import java.util.Objects;
import java.util.function.Predicate;

public final class PredicateFilter implements Predicate {
    public final int kind;
    public final Object expected;

    public PredicateFilter(Object expected, int kind) {
        this.kind = kind;
        this.expected = expected;
    }

    @Override
    public final boolean test(Object t) {
        switch (kind) {
            case 0:
                return Objects.equals(((NsdServiceInfo) t).getServiceName(), ((NsdServiceInfo) expected).getServiceName());
            default:
                return ((HandlerBinding) t).target == expected;
        }
    }
}
