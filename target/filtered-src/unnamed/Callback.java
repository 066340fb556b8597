package unnamed;

/**
 * onStart has an empty default and may be left alone; onDone must be implemented.
 */
public abstract class Callback {

    public void onStart() {}

    public abstract void onDone();
}
