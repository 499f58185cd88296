/*
 * Holds either an AtomicLong attempt counter or a JSON object in its single final field. matches
 * compares the counter with an attempt number and works only when the holder was built with the
 * counter.
 */
package app.update;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class AttemptHolder {
    public final Object value;

    public AttemptHolder() {
        this.value = new AtomicLong();
    }

    public AttemptHolder(JSONObject js) {
        this.value = js;
    }

    public boolean matches(long attempt) {
        AtomicLong counter = (AtomicLong) this.value;
        return counter.get() == attempt;
    }
}
