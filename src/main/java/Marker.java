/**
 * Empty marker type with no members.
 */
public abstract interface Marker {}
