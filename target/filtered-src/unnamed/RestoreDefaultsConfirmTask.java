package unnamed;

final class RestoreDefaultsConfirmTask implements Runnable {

    final RestoreDefaultsClickListener parent;

    RestoreDefaultsConfirmTask(RestoreDefaultsClickListener parent) {
        this.parent = parent;
    }

    /**
     * Passed to resetToDefaults. Its only action is showing the restart notice.
     */
    @Override
    public final void run() {
        this.parent.owner.showRestartNotice();
    }
}
