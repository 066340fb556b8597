package unnamed;

/**
 * Runs on the main handler, and rescanJoinedAlbums then moves the work onto a new thread.
 */
final class JoinAlbumsRunnable implements Runnable {
  final JoinAlbumsChangeListener outer;
  JoinAlbumsRunnable(JoinAlbumsChangeListener outer) {
    this.outer = outer;
  }
  @Override
  public final void run() {
    outer.outer.rescanJoinedAlbums();
  }
}
