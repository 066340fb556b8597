package common

import _u5c5.Executors

import com.lanvobex.audioplayer.rest.RestProvider

/** The REST API's request side: the provider that serves the requests and the executors they run on. */
class RestDispatcher(@JvmField val restProvider: RestProvider, @JvmField val executors: Executors)
