package unnamed;

import android.support.v4.app.FragmentHostCallback;

import java.util.List;

public final class FragmentHostWrapper {
  public final FragmentHostCallback<?> host;

  public FragmentHostWrapper(FragmentHostCallback<?> host) {
    this.host = host;
  }

  public final int getCount() {
    // A null _ׅ counts as zero fragments.
    List fragments = host.mFragmentManager._ׅ;
    return fragments == null? 0 : fragments.size();
  }

  /**
   * When _ׅ is null this returns null instead of out, and out is left untouched.
   */
  public final List appendFragments(List out) {
    List fragments = host.mFragmentManager._ׅ;
    if(fragments == null) {
      out = null;
    } else {
      out.addAll(fragments);
    }
    return out;
  }

  public final void resetPending() {
    host.mFragmentManager.I1iI = false;
  }

  public final boolean isHostReady() {
    return host.mFragmentManager.l1ll();
  }
}
