package unnamed;

public final class Util {

    /**
     * Empty class with no fields or methods.
     */
    public static class Marker {
    }
}
