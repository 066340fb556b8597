/*
 * Provider whose subclass gives a view type per position, makes views and binds data, while
 * getView decides whether to reuse the cached item's view, take one from the pool or create one. A
 * view is kept only when the cached item's type matches the new position's type; otherwise it goes
 * back to the pool first. Removed views are queued in the pool under their type, so the pool and
 * getView exchange views by type.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Item provider that inflates, pools and binds views by type.
 */
public abstract class PooledItemAdapter extends ItemProvider {
   @NonNull public final Context context;
   @NonNull public final LayoutInflater inflater;
   @NonNull protected final ViewRecycler viewPool;

   @NonNull public static final int[] EMPTY_INTS = new int[0];
   public int count;
   @NonNull public int[] itemIds = EMPTY_INTS;


   public PooledItemAdapter(@NonNull Context context, @NonNull ViewRecycler pool) {
      // An Activity's own inflater is used when available; a null inflater throws at construction.
      final LayoutInflater inflater = context instanceof Activity ? ((Activity)context).getLayoutInflater() : LayoutInflater.from(context);
      if (inflater == null) {
         throw new NullPointerException("layoutInflater");
      }
      this.context = context;
      this.inflater = inflater;

      viewPool = pool;
   }

   @Override
   public final int getCount() {
      return count;
   }

   @Override
   @Nullable
   public final ListItem getView(int pos, @Nullable ListItem cache) {
      // Positions at or past count return null; negative positions are not checked here.
      if (pos >= count) {
         return null;
      }

      final int type = getViewTypeFor(pos);

      ListItem li;
      View v;
      if (cache == null) {
         li = new ListItem();
         v = null;
      } else {
         li = cache;
         v = cache.getView();
      }

      if (v == null) {
         v = viewPool.getView(type);
         if (v == null) {
            v = createView(type);
         }
      } else {
         // Example: a cached item holding a type 2 view, asked for a type 3 position, recycles the
         // type 2 view into the pool, then takes a type 3 view from the pool or creates one.
         final int prevType = li.getType();
         if (prevType != type) {
            li.recycle(); // To the proper pool

            v = viewPool.getView(type);
            if (v == null) {
               v = createView(type);
            }
         }
      }

      // bindView runs before bind, so it sees the item's previous type and position.
      bindView(v, li, type, pos);

      li.bind(v, type, pos, this);

      return li;
   }

   /** The row at pos is one of this provider's and makes a view of type (the list asks before it binds a moved or dragged row). */
   @Override
   public boolean accepts(int type, int pos) {
      return pos < count && getViewTypeFor(pos) == type;
   }

   @Override
   public void removeView(@NonNull ListItem item, int type, @NonNull View v) {
      // The base call unhooks the view and clears the item before the view is queued for reuse.
      super.removeView(item, type, v);
      viewPool.queueView(type, v);
   }

   @NonNull
   public abstract View createView(int type);

   public abstract void bindView(@NonNull View view, @NonNull ListItem info, final int viewType, final int pos);

   public abstract int getViewTypeFor(int pos);

   public interface ItemDelegate {
      void onPositionChanged(int position);
   }

   public interface PositionOwner {
      void setPos(int position);

      void onTextChanged(int position, String text);
   }

   public interface BoundIdListener extends PositionOwner {
      long getBoundId();
   }

   public interface ItemListener extends PositionListener, BoundIdListener {
      void onItemClick(
            @NonNull Arena list, int pos, long id, long meshId, final int updateFlags, @Nullable String text, @Nullable String text2, String titleMeta, int mode, int category, final boolean menuButtonClicked, int x, int y, String popupNode);

      void setBoundPosition(int boundPos);

      long getBoundAAId();
   }

   public interface TrackItemListener extends PositionOwner {
      void onPlay(long id, int playMesh, @Nullable String art, @Nullable String title, int mode);
   }

   public interface PositionListener extends PositionOwner {
      void onItemSelected(@NonNull final ListItem listItem);

      void onRefresh();
   }

   /** An item view that drops what a finished layout transition left on it. */
   public interface TransitionResettable {
      void resetTransition();
   }
}
