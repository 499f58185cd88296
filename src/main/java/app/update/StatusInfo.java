/*
 * Immutable status record whose constructor takes title, code, then message, unlike the field
 * order.
 */
package app.update;

public final class StatusInfo {
    public final String title;
    public final String message;
    public final int code;

    public StatusInfo(String title, int code, String message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }
}
