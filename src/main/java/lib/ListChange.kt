package lib

/** Posted with msg_app_data_changed when a list that the queue plays from changed. */
class ListChange
