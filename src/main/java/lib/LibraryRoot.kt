package lib

/** Posted with msg_app_data_changed when the whole library changed. */
class LibraryRoot
