package _u5c5;

/** Marks the scene layout that hosts a screen's views and resolves its symbolic dimensions. */
public interface SceneLayoutHost {
}
