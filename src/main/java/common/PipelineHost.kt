package common

/** What hosts a pipeline: the service side that takes its events ([service]) and the player core ([core]). */
interface PipelineHost {
	val service: Any
	val core: Any
}
