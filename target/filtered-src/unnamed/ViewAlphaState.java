package unnamed;

import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

public final class ViewAlphaState extends AnimationTicker {
    @NonNull
    public final View view;
    /**
     * visibility applied when the animation ends
     */
    public int visibility;

    public ViewAlphaState(@NonNull View view) {
        this.view = view;
    }

    /**
     * factor is applied as alpha unchanged, so it is expected within 0..1.
     */
    @Override
    protected final void onUpdate(double factor) {
        view.setAlpha((float) factor);
    }

    /**
     * Runs whether or not the animation finished. Alpha is reset to 1 so a later show is not left
     * transparent.
     */
    @Override
    protected final void onEnd(boolean finished) {
        view.setVisibility(visibility);
        view.setAlpha(1);
    }
}
