package common

/** The sample format the output plays, by the native index. */
enum class OutputFormat {
	PCM_16,
	PCM_24,
	PCM_32,
	FLOAT_32,
	PCM_8_24,
}
