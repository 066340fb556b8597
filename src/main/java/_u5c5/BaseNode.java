package _u5c5;

/** A place in the library that a host browses (AppState.resolveNode) */
public abstract class BaseNode {
}
