package common

/** Hears of the format the pipeline's output sink plays. */
interface SinkListener {
	fun onFormatChanged(format: PipelineFormat)
}
