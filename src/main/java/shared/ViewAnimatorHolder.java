package shared;

/** Marks the holder of a view tree's scenes, which moves the views between scenes. */
public interface ViewAnimatorHolder {
}
