package app.update;

/**
 * An empty class with no fields, constructors declared or methods.
 */
public final class Placeholder {}
