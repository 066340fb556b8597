package _u5c5;

/**
 * Marks a text view whose drawable sits beside its text, so a layout can measure margins from the
 * text's content instead of the view's edge.
 */
public interface SpanDrawableHost {
}
