package lib

/** Posted with msg_app_data_changed when the DSP settings of the output changed. */
class DspChange
