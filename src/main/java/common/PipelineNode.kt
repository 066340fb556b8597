package common

/** A node of the audio pipeline that the plugin services hear about in their pipeline events. */
interface PipelineNode
