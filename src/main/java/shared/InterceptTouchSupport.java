package shared;

/** Marks a layout that lets a touch interceptor see its touches before its children do. */
public interface InterceptTouchSupport {
}
