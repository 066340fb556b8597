package common

/** The output of a pipeline could not be opened (native_build answered -2). */
class OutputInitException(message: String) : RuntimeException(message)
