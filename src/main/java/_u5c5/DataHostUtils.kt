package _u5c5

/** Helpers for the apps that host the app's data, handed out as the "DataHostUtils" service. */
class DataHostUtils
