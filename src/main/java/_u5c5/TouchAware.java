package _u5c5;

import shared.InterceptTouchSupport;

/** Marks a view that may hand its touches to an interceptor before its children see them. */
public interface TouchAware extends InterceptTouchSupport {
}
