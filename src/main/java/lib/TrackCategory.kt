package lib

/** The category of the tracks themselves: a change of it may change the track being played. */
class TrackCategory(id: Int) : Category(id)
