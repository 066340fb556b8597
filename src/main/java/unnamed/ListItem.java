/*
 * Holds one row's binding: its view, the provider that made it, its type and position, and layout
 * metrics in two slots, one for layout index 0 and one shared by every other index. Providers fill
 * it through bind or attach; recycle hands the view back to the provider, whose removeView clears
 * the view and type. The cached flag decides visibility: a cached item's view is left invisible,
 * and becoming cached invalidates its metrics and marks its position obsolete.
 */
package unnamed;

import android.view.View;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * List item that holds its view, the provider that created it and its position, plus per-layout metrics.
 */
public final class ListItem {
   public View view;

   public ItemProvider provider;
   public int position;

   /**
    * bind sets this and position to the same value; setCached later changes only position.
    */
   public int viewPoolPos = -1; // pos in view pool

   /**
    * Becomes -1 after the provider removes the view.
    */
   protected int type;

   @Nullable public LayoutResult primaryMetrics; // for layout index 0
   @Nullable public LayoutResult secondaryMetrics; // for other layout indexes

   public ListItem(boolean stub) {
      this.cached = stub;
   }
   public ListItem() {
   }

   public boolean cached;
   /** Set while the view is handed off above the list (a header takes it over). */
   public boolean floating;

   @Override
   public final String toString() {
      return "PowerListItem@" + Integer.toHexString(hashCode()) + " mPos=" + position + " mViewPoolPos=" + viewPoolPos + " mType=0x" + Integer.toHexString(type) + " mCached=" + cached +
             " mView=" + view + " prov=" + provider + " res1=" + primaryMetrics + " res2=" + secondaryMetrics;
   }

   public final int getViewPoolPos() {
      return viewPoolPos;
   }

   @Nullable
   public final ItemProvider getProvider() {
      return provider;
   }

   @Nullable
   public final LayoutResult getMetrics(int layoutIndex) {
      // Every nonzero index shares the secondary slot, so indexes 1 and 2 read the same metrics.
      return layoutIndex == 0? primaryMetrics : secondaryMetrics;
   }

   /**
    * Allocates the slot on first use, so the result is never null.
    */
   @NonNull
   public final LayoutResult getOrCreateMetrics(int layoutIndex) {
      LayoutResult res;
      if (layoutIndex == 0) {
         if ((res = primaryMetrics) == null) {
            res = primaryMetrics = new LayoutResult();
         }
      } else {
         if ((res = secondaryMetrics) == null) {
            res = secondaryMetrics = new LayoutResult();
         }
      }
      return res;
   }

   public final void setMetrics(int layoutIndex, LayoutResult res) {
      if (layoutIndex == 0) {
         primaryMetrics = res;
      } else {
         secondaryMetrics = res;
      }
   }

   public final void setView(@NonNull View view) {
      this.view = view;
      // A cached item's view keeps whatever visibility it had.
      if (!cached) {
         view.setVisibility(View.VISIBLE);
      }
   }

   @Nullable
   public final View getView() {
      return view;
   }

   @Nullable
   public final View detachView(boolean alwaysRecycled) {
      final View v = view;
      view = null;
      // Passing true keeps the provider, so the item stays tied to it after its view is taken.
      if (!alwaysRecycled) {
         provider = null;
      }
      return v;
   }

   public final void setCached(boolean cached) {
      // Repeated calls with the same value do nothing, so the provider is told at most once per
      // change.
      if (this.cached == cached) {
         return;
      }

      this.cached = cached;

      if (view != null) {
         if (cached) {
            // INVISIBLE keeps the view's place in its parent's layout.
            view.setVisibility(View.INVISIBLE);
         } else {
            view.setVisibility(View.VISIBLE);
         }
      }

      if (cached) {
         invalidateMetrics();
         if (provider != null) {
            provider.onViewRemoved(this);
         }

         // Negative positions are left as they are, and clearing cached does not restore a
         // position.
         if (position >= 0) {
            // Mark position as obsolete
            position = Integer.MIN_VALUE;
         }
      }
   }

   public final int getType() {
      return type;
   }

   public final void resetType() {
      type = 2131558719;
   }

   public final void bind(@NonNull View view, int type, int pos, @NonNull ItemProvider provider) {
      this.view = view;
      this.type = type;
      // Both the position and the pool position take pos.
      this.position = viewPoolPos = pos;
      this.provider = provider;

      if (!cached) {
         view.setVisibility(View.VISIBLE);
      }
   }

   /** Makes the next layout measure and apply this item again. */
   public final void reset() {
      invalidateMetrics();
   }

   public final void setFloating(boolean floating) {
      this.floating = floating;
   }

   public final void invalidateMetrics() {
      if (primaryMetrics != null) {
         primaryMetrics.invalidate();
      }
      if (secondaryMetrics != null) {
         secondaryMetrics.invalidate();
      }
   }

   /**
    * Hands the view back to its provider for removal.
    */
   public final void recycle() {
      if (view != null && provider != null) {
         // removeView receives the item's current type so a pooling provider can queue the view by
         // it.
         provider.removeView(this, type, view);
      }
   }

   public final void attach(@NonNull View view, int type, @NonNull ItemProvider provider) {
      // Recycling first returns the old view to the old provider under the old type before the
      // fields are overwritten; attach leaves position unchanged.
      recycle();

      this.view = view;
      this.type = type;
      this.provider = provider;

      if (!cached) {
         view.setVisibility(View.VISIBLE);
      }

      PowerList.LayoutParams lp = (PowerList.LayoutParams)view.getLayoutParams();
      // Views without layout params get no back-reference to this item.
      if (lp != null) {
         lp.item = this;
      }
   }

   /** An item view that lays itself out for a scene id. */
   public interface SceneView {
      boolean applyScene(int scene, int width, int height);

      void setItemScene(int scene, int width, int height);

      int getItemSceneId();

      void setItemSceneTransition(float amount);

      void setDataChanging(boolean changing);
   }

   public interface Checkable2 {
      void setCheckable(boolean checkable, int dir);

      boolean onCheckChanged(boolean checkState, boolean animate);
   }

   /** The item view that PowerList applies its scenes to, under the names it calls them by. */
   public interface ItemSceneListener extends SceneView {
      boolean onSceneTransition(int fromSceneId, int toSceneId, int direction);

      /**
       * applyScene and setItemScene pass their three arguments to onSceneChanged in order, and
       * applyScene then returns false; setDataChanging goes to setSceneSelected.
       */
      @Override default boolean applyScene(int scene, int width, int height) { onSceneChanged(scene, width, height); return false; }

      @Override default void setItemScene(int scene, int width, int height) { onSceneChanged(scene, width, height); }

      @Override default void setDataChanging(boolean changing) { setSceneSelected(changing); }

      void setItemSceneTransition(float amount);

      void setSceneSelected(boolean selected);

      void onSceneChanged(int id, int animationMs, int direction);

      int getItemSceneId();
   }
}
