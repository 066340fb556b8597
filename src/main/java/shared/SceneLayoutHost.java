package shared;

/** Marks a scene layout whose scenes its children reach through its scene delegate. */
public interface SceneLayoutHost {
}
