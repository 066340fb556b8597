package unnamed;

final class RestoreDefaultsRunnable implements Runnable {
  final RestoreDefaultsClickListener outer;

  RestoreDefaultsRunnable(RestoreDefaultsClickListener outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Rescans unconditionally, without checking what join_albums was restored to.
    outer.outer.rescanJoinedAlbums();
  }
}
