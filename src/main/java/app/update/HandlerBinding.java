/*
 * Value object pairing a target with a Handler, compared and hashed on both fields so instances
 * behave consistently as keys in hash-based collections.
 */
package app.update;

import android.os.Handler;

import java.util.Objects;

public final class HandlerBinding {
    public final Object target;
    public final Handler handler;

    public HandlerBinding(Object target) {
        this.target = target;
        // The only constructor leaves the handler null, so equality and hashing then rest on the
        // target alone.
        this.handler = null;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        HandlerBinding other = (HandlerBinding) object;
        return Objects.equals(target, other.target)
                && Objects.equals(handler, other.handler);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, handler);
    }
}
