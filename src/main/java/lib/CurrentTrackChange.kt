package lib

/** Posted with msg_app_data_changed when the current track's own data changed. */
class CurrentTrackChange
