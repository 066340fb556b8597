package _u5c5

/** The app's data interface for other apps, handed out as the "__DataAPI" service once one is set. */
class DataApi
