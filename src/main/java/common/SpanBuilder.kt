package common

/** The settings rows' text builder under the name the licence row uses. */
typealias SpanBuilder = SpannableTitle
