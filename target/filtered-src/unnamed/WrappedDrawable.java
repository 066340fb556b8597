package unnamed;

import android.graphics.drawable.Drawable;

class WrappedDrawable extends TintedDrawable {

  WrappedDrawable(Drawable d) {
    super(d);
  }

  /**
   * Forwards to the wrapped drawable so its state transitions are skipped too.
   */
  @Override public void jumpToCurrentState(){
    drawable.jumpToCurrentState();
  }

}
