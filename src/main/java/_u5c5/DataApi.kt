package _u5c5

/** The app's data interface, handed out as the "__DataAPI" service: [unnamed.CursorQueries] is it, over the app's RestProvider. */
open class DataApi
