package app.update;

/**
 * One game folder of the Data-direct list on the access screen. granted means the stored folder
 * grant passes SafImporter's checks; available means the game is installed for this user; detail is
 * SafImporter's reason when the grant fails, null when granted.
 */
public final class AccessEntry {
    public final String title;
    public final String summary;
    public final String detail;
    public final boolean granted;
    public final boolean available;

    public AccessEntry(String title, String summary, String detail, boolean granted, boolean available) {
        this.title = title;
        this.summary = summary;
        this.detail = detail;
        this.granted = granted;
        this.available = available;
    }
}
