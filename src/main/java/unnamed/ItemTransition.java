/*
 * Runs a click-started change from the list's current layout to a target layout, carrying the
 * clicked item's and the header's geometry across. runTransition asks the transition manager to
 * prepare. If the current engine is an animating host tagged with item info, it scrolls the target
 * to the position, commits and copies the item's metrics into the host. It then copies the target
 * header's metrics into the current header's other layout slot, marks the target title to hide,
 * lets the subclass's layoutTransition set offsets and bounds, and commits again. The list, item
 * info and host stored on success are used and cleared in onBegin; the hidden title is shown again
 * in onEnd.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.PowerList.ItemInfo;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.LayoutItem.LayoutHost;
import unnamed.LayoutItem.RectListener;
import unnamed.ListItem.ItemSceneListener;
import unnamed.TransitionManager.TransitionListener;
import unnamed.TransitionManager.TransitionTarget;
import unnamed.ListClickHandler.FadeKind;
import unnamed.ListClickHandler.SlideKind;
import unnamed.ListClickHandler.TransitionStarter2;

public abstract class ItemTransition extends BaseTransition implements TransitionStarter2 {
   /**
    * These three fields are set together only after item metrics are copied successfully, and
    * cleared together in onBegin.
    */
   protected PowerList list;
   protected PowerList.ItemInfo transitionState;
   protected LayoutHost layoutEngine;
   /**
    * Target header title made invisible by runTransition; it is only stored while it was visible.
    */
   private FastTextView hiddenView;

   public abstract static class SlideTransition extends ItemTransition {
      private final boolean slide;
      protected final boolean forward;

      public static class SlideOutTransition extends SlideTransition implements SlideKind {
         public SlideOutTransition() {
            super(true, false);
         }
      }

      public static class SlideInTransition extends SlideTransition implements SlideKind {
         public SlideInTransition() {
            super(true, true);
         }
      }

      public static class FadeTransition extends SlideTransition implements FadeKind {
         public FadeTransition() {
            super(false, true);
         }
      }

      /**
       * The arguments are (slide, forward) in that order. When slide is false the transition moves
       * nothing horizontally.
       */
      public SlideTransition(boolean slide, boolean forward) {
         this.forward = forward;
         this.slide = slide;
      }

      @Override
      public final boolean onItemClick(@NonNull PowerList list, @Nullable TransitionTarget target, int index, int scrollOffset, boolean fromTouch, boolean allowChange,
                                       @Nullable TransitionListener l) {
         // scrollOffset goes into runTransition's index parameter. There it scrolls the target
         // layout, is stored as the item position and, when -1, turns off item geometry.
         return runTransition(list, target, l, forward, scrollOffset, fromTouch, allowChange);
      }

      @Override protected final void layoutTransition(@NonNull PowerList list, @NonNull LayoutItem fromLayout, @NonNull LayoutItem toLayout, boolean forward, boolean hiddenViewInUse,
                                                      int viewX, int viewY, int viewW, int viewH) {
         // Horizontal shift is none for a fade, the list width for a backward slide and minus the
         // width for a forward slide; with a 1080 wide list a forward slide gives dx = -1080.
         int dx = 0;
         if (slide) {
            dx = list.getWidth();
            if (forward) {
               dx = -dx;
            }
         }

         // The last offset places the bottom of the clicked view relative to the middle of the
         // target layout: bounds height 1600, viewY 300 and viewH 200 give -800 + 300 + 200 =
         // -300.
         setTransitionOffsets(fromLayout, toLayout, false, dx, 0, dx, -toLayout.bounds.height() / 2 + viewY + viewH);

         // Only a fade into a multi-column section layout with a header title hidden gets explicit
         // bounds: the source layout gets the clicked view's rectangle, the target a scaled one
         // built from the view's left, top and right and the list size.
         if (!slide && hiddenViewInUse && toLayout instanceof SectionLayout && ((SectionLayout)toLayout).columns > 1) {
            final int w = list.getWidth();
            final int h = list.getHeight();

            if (fromLayout instanceof RectListener) {
               setBounds((RectListener)fromLayout, viewX, viewY, viewX + viewW, viewY + viewH);
            }
            if (toLayout instanceof RectListener) {
               setBoundsScaled((RectListener)toLayout, viewX, viewY, viewX + viewW, w, h);
            }
         }
      }
   }

   protected abstract void layoutTransition(@NonNull PowerList list, @NonNull LayoutItem fromLayout, @NonNull LayoutItem toLayout, boolean forward, boolean hiddenViewInUse, int viewX,
                                            int viewY, int viewW, int viewH);

   @Override
   public final void onBegin(PowerList list, boolean isReverse) {
      // this.list is non-null only when runTransition stored item state, so a transition that
      // copied no metrics skips this block.
      if (this.list != null) {
         if (isReverse) {
            final LayoutItem nextEngine = this.list.getNextLayoutEngine();
            if (nextEngine != null) {
               final int pos = nextEngine.position;
               // On reverse, the view at the host's position is handed back to the list at the
               // next engine's position, using the stored type, position and child index.
               final View v = layoutEngine.getView(((LayoutItem)layoutEngine).position, null);
               if (v != null) {
                  final ItemInfo state = this.transitionState;
                  this.list.bindExternalView(pos, state.itemType, v, state.position, state.childIndex, true);
                  if (v instanceof ItemSceneListener) {
                     ((ItemSceneListener)v).setSceneSelected(!isReverse);
                  }
               }
            }
         }

         // Cleared in both directions so a later begin does not reuse this transition's host or
         // item info.
         this.list = null;
         this.transitionState = null;
         this.layoutEngine = null;
      }

      super.onBegin(list, isReverse);
   }

   @Override
   public final void onEnd(PowerList list, boolean isReverse) {
      // Shown as VISIBLE because runTransition only records the title when it was visible.
      if (hiddenView != null) {
         hiddenView.setVisibility(View.VISIBLE);
         hiddenView = null;
      }
   }

   protected final boolean runTransition(@NonNull PowerList list, @Nullable TransitionTarget target, @Nullable TransitionListener l, boolean forward, int index, boolean fromTouch, boolean allowChange) {
      // With no target nothing is prepared and the delegate is left as it was.
      if (target == null) {
         return false;
      }

      // The delegate is set before prepare and cleared again if prepare refuses, so a refused
      // transition leaves no listener behind.
      delegate = l;

      final LayoutItem engine = list.getLayoutEngine();
      final LayoutItem toLayoutEngine = target.layout;

      ItemInfo itemInfo = null;

      Object animState;
      // Item info exists only when the current engine is a LayoutHost that is animating and tagged
      // with an ItemInfo; the tag object itself receives the new position.
      if (engine instanceof LayoutHost && ((LayoutHost)engine).isAnimating() && (animState = ((LayoutHost)engine).getTag()) instanceof ItemInfo) {
         itemInfo = (ItemInfo)animState;
         itemInfo.position = index;
      }

      final boolean prepared = list.getTransitionManager().prepare(target, forward, fromTouch, allowChange, this);

      if (!prepared) {
         delegate = null;
         return false;
      }

      int viewX = 0, viewY = 0, viewW = 0, viewH = 0;
      // Geometry stays zero when the index is -1 or no item info was found, so layoutTransition
      // then works from an empty rectangle.
      if (index != -1) {
         if (itemInfo != null) {
            // The target is scrolled and committed first so its positions are settled before the
            // item's metrics are read at that index.
            scrollLayoutTo(list, toLayoutEngine, index);
            list.commitLayout(true, false);

            final LayoutItem toLayout = target.layout;
            final int toLayoutPos = toLayout.position;

            final LayoutItem fromLayout = list.getLayoutEngine();

            LayoutResult res = null;
            if (list.canBindView(toLayoutPos, itemInfo.itemType, index)) {
               // The engine returned after the commit is cast to LayoutHost without a check.
               final LayoutHost toLayoutHost = (LayoutHost)fromLayout;
               if (toLayoutHost.isReady()) {
                  res = new LayoutResult();
                  // A failed copy drops the result, so the geometry stays zero and no state is
                  // stored for onBegin.
                  if (!list.copyItemMetrics(toLayoutPos, itemInfo.itemType, index, res)) {
                     res = null;
                  } else {
                     this.list = list;
                     this.transitionState = itemInfo;
                     this.layoutEngine = toLayoutHost;

                     // When this list sits inside another PowerList, the result is moved by the
                     // container item's metrics: left 40 and top 120 shift a result at 10, 20 to
                     // 50, 140.
                     if (list != PowerList.findPowerList(list, true)) {
                        //noinspection ConstantConditions
                        final ListItem li = ((PowerList.LayoutParams)list.getLayoutParams()).item;
                        if (li != null) {
                           // Container offset support
                           final LayoutResult containerRes = li.getMetrics(toLayout.position);
                           if (containerRes != null) {
                              res.offset(containerRes.left, containerRes.top);
                           }
                        }
                     }

                     toLayoutHost.setLayout(toLayoutPos, res);
                  }
               }
            }
            if (res != null) {
               viewX = res.left;
               viewY = res.top;
               viewW = res.getWidth();
               viewH = res.getHeight();
            }
         }
      }

      boolean hiddenViewInUse = false;
      // Header work needs both engines to be layout hosts with headers, the target header ready
      // and the current header's last item holding a view.
      if (engine instanceof LayoutHost && toLayoutEngine instanceof LayoutHost) {
         final PowerListCallback header1 = ((LayoutHost)engine).getHeader();
         final PowerListCallback header2 = ((LayoutHost)toLayoutEngine).getHeader();

         if (header1 != null && header2 != null && header2.isReady() && header1.getLastItem().getView() != null) {
            final int header2LayoutIndex = PowerList.getOtherLayoutIndex(engine.position);
            final ListItem header2Li = header2.getLastItem();
            final ListItem header1Li = header1.getTopItem();

            final LayoutResult header2Res = header2Li.getMetrics(header2LayoutIndex);

            if (header1Li != null && !header1Li.cached) {
               final ViewGroup header1Container = (ViewGroup)header1Li.getView();
               final ViewGroup header2Container = (ViewGroup)header2Li.getView();
               final LayoutResult header1Res = header1Li.getOrCreateMetrics(engine.position);

               if (header1Container != null && header2Container != null && header2Res != null && !header2Res.isInvalid() && !header1Res.isInvalid()) {
                  // Setting dest header metrics into other layout pos:
                  LayoutResult dest = header1Li.getOrCreateMetrics(header2LayoutIndex);
                  // The target header's metrics fill the current header item's slot for the other
                  // layout index, keeping only the padded scene and otherwise using scene 0.
                  dest.copyFrom(header2Res);
                  dest.setScene(header2Res.scene == R.id.paddedScene ? R.id.paddedScene : 0);

                  final FastTextView t2Header = (FastTextView)header2Container.findViewById(R.id.listHeaderTitle);

                  if (t2Header.getVisibility() == View.VISIBLE) {
                     hiddenView = t2Header;
                  }
                  // Set even when the title was not visible, since it only means the header
                  // metrics were copied.
                  hiddenViewInUse = true;
               }
            }
         }
      }

      layoutTransition(list, engine, toLayoutEngine, forward, hiddenViewInUse, viewX, viewY, viewW, viewH);

      // This second commit applies the offsets and bounds set by layoutTransition.
      list.commitLayout(false, true);

      // Hidden only after the commit; onEnd shows it again.
      if (hiddenView != null) {
         hiddenView.setVisibility(View.INVISIBLE);
      }
      return true;
   }
}
