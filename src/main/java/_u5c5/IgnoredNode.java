package _u5c5;

/** A changed object whose change the browser doesn't show */
public interface IgnoredNode {
}
