package shared;

/** Marks the params a view takes part in its container's scenes with. */
public interface SceneParams {
}
