package lib

/** Posted with msg_app_data_changed when the reverb preset changed. */
class ReverbChange
