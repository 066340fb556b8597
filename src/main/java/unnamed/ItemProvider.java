/*
 * Reference-counted source of list rows: attach and release keep a count, and only the first
 * attach and the release that brings the count back to zero change the owner and fire onAttached
 * or onDetached. Subclasses supply the row count and build or reuse a ListItem per position
 * through getView. updateAttached asks the owner to take the provider and records the answer,
 * which detachFromOwner then uses to decide whether the owner must be told. removeView undoes a
 * row's binding and is the hook PooledItemAdapter extends to pool views.
 */
package unnamed;

import android.database.CharArrayBuffer;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.LayoutItem.ItemInfoReceiver;

public abstract class ItemProvider {
   /**
    * Set only while the count is above zero; null before the first attach and after the last
    * release.
    */
   @Nullable public AttachOwner owner;
   private int attachCount;
   private boolean attachedToOwner;
   private int instanceId = instanceCounter++;
   private static int instanceCounter;

   public boolean accepts(int type, int pos) {
      return false;
   }

   public void attach(@NonNull AttachOwner owner) {
      // Only the first attach stores the owner; later calls with a different owner only raise the
      // count and keep the first one.
      if (attachCount == 0) {
         this.owner = owner;
         onAttached();
      }
      attachCount++;
   }

   public void release() {
      // Once the count reaches zero the provider counts as detached; isDetached also treats a
      // count below zero as detached.
      attachCount--;
      if (attachCount == 0) {
         owner = null;
         onDetached();
      }
   }

   public void onAttached() { // should only be called from within attach()
   }

   public void onDetached() { // should only be called from within release()
   }

   public final boolean isDetached() {
      return attachCount <= 0;
   }

   public boolean isReleasable() {
      AttachOwner owner = this.owner;
      // True without asking the owner when detached or ownerless.
      return isDetached() || owner == null || owner.isReleasable();
   }

   public final boolean updateAttached() { // internal check for attach
      AttachOwner attachOwner = this.owner;
      // The answer is stored so that detachFromOwner calls onDetach only after the owner accepted;
      // a detached or ownerless provider counts as accepted without a call.
      return attachedToOwner = isDetached() || attachOwner == null || attachOwner.onAttach(this);
   }

   public void detachFromOwner() { // internal detach
      // The flag is cleared even when the owner is not told, so a second call does nothing.
      if (attachedToOwner) {
         AttachOwner attachOwner = this.owner;
         if (!isDetached() && attachOwner != null) {
            attachOwner.onDetach(this);
         }
         attachedToOwner = false;
      }
   }

   @Nullable
   public abstract ListItem getView(int pos, @Nullable ListItem cache);

   public abstract int getCount();

   @Override
   public String toString() {
      return super.toString() + " count=" + getCount() + " mAttachRefCount=" + attachCount;
   }

   public interface OwnerAttacher {
      void attachTo(@NonNull AttachOwner owner);
   }

   public interface ItemCallback {
      void onItem(int pos, @NonNull ListItem item);
   }

   public interface ViewBinder {
      int bindTo(int itemIndex, @NonNull ItemInfoReceiver.ItemInfo info);
   }

   public void onViewRemoved(@NonNull ListItem item) {
   }

   public void removeView(@NonNull ListItem item, int type, @NonNull View v) {
      final ViewGroup parent = (ViewGroup)v.getParent();

      // Metrics are invalidated first, whether or not the view is still in a parent.
      item.invalidateMetrics();

      // Only a view still in a parent is reported through onViewRemoved and unhooked; the cast
      // expects PowerList layout params, and clearing lp.item drops the view's back-reference to
      // its item.
      if (parent != null) {
         onViewRemoved(item);
         parent.removeViewInLayout(v);

         final PowerList.LayoutParams lp = (PowerList.LayoutParams)v.getLayoutParams();
         lp.item = null;
      }

      // A type of -1 and a null view mark the item as holding nothing, whatever happened above.
      item.type = -1;
      item.view = null;
   }

   public interface AttachOwner {
      boolean onAttach(@NonNull ItemProvider provider);

      boolean isReleasable();

      void onDetach(@NonNull ItemProvider provider);
   }

   public interface LayoutEnabledListener {
      void onLayoutEnabledChanged(@NonNull PowerList list);
   }

   public interface ViewListener {
      void onViewBound(@NonNull ListItem item, @NonNull View view);

      void onViewRecycled(@NonNull ListItem item, @NonNull View view);
   }

   public interface TextIndexSupport {
      int getSectionFor(int sorting);

      void copySectionTitle(int section, @NonNull CharArrayBuffer out);
   }

   public interface IndexSupportHolder {
      @Nullable
      TextIndexSupport getProviderIndexSupport();
   }

   public interface IndexProvider {
      int getIndexFor(int pos);

      int fillIndices(@NonNull int[] indices, boolean refresh);
   }

   public interface IdSource {
      void reserveIds(@NonNull long[] dest);

      int fetchIds(@NonNull long[] dest, @NonNull int[] negMappings);
   }

   public interface StableIdProvider {
      long getStableId(int pos);
   }

   public interface SearchMatcher {
      int match(long artistId, int type, int viewIndex, int mask, boolean navigate);
   }

   public interface ViewCreatedListener {
      void onViewCreated(@NonNull ListItem item, @NonNull View view);
   }
}
