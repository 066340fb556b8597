package common;

/**
 * Dirent's companion object: Dirent creates it, nothing reads a member of it.
 */
public final class DirentCompanion {
}
