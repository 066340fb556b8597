/*
 * Runs a forward transition from a clicked row to a target layout scrolled to its start, carrying
 * the row's view and the header title across. After the transition manager prepares, the target is
 * scrolled and committed, the clicked item's view is handed to an animating target, and its
 * position and size become the geometry for the offsets. The source header title is hidden and its
 * text, scene and metrics are copied to the target header; onEnd restores the title's saved
 * visibility.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.LayoutItem.LayoutHost;
import unnamed.LayoutItem.RectListener;
import unnamed.TransitionManager.TransitionListener;
import unnamed.TransitionManager.TransitionTarget;
import unnamed.Scene.SceneHolder;
import unnamed.ListClickHandler.TextTransitionKind;

/**
 * Transition that copies the header title text and scene from the old layout's header to the new one.
 */
public class TextSceneTransition extends BaseTransition implements TextTransitionKind {
   private int savedVisibility;
   private FastTextView hiddenView;

   @Override
   public final boolean onItemClick(@NonNull PowerList list, @Nullable TransitionTarget target, int pos, int scrollOffset, boolean fromTouch, boolean allowChange,
                                    @Nullable TransitionListener l) {
      if (target == null) {
         return false;
      }

      delegate = l;

      final LayoutItem fromLayout = list.getLayoutEngine();

      // A pos of -1 means no clicked item; every other value, including other negatives, is looked
      // up.
      final ListItem fromItem = (pos >= 0 || pos < -1)? list.findItem(fromLayout, pos) : null;

      final LayoutItem toLayout = target.layout;
      final ItemProvider toProvider = target.provider;

      int viewX = 0, viewY = 0, viewW = 0, viewH = 0;
      View fromView = null;

      // Always prepared as forward, whatever the click.
      final boolean prepared = list.getTransitionManager().prepare(target, true, fromTouch, allowChange, this);
      if (!prepared) {
         delegate = null;
         return false;
      }

      scrollLayoutTo(list, toLayout, 0);
      list.commitLayout(true, false);

      // The view is handed over only to an animating target host; otherwise the geometry stays
      // zero.
      if (fromItem != null && toLayout instanceof LayoutHost && ((LayoutHost)toLayout).isAnimating()) {
         fromView = list.handOffItemView(fromItem, toLayout, toProvider);
         if (fromView != null) {
            viewX = (int)fromView.getX();
            viewY = (int)fromView.getY();
            viewW = fromView.getWidth();
            viewH = fromView.getHeight();
         }
      }

      if (fromLayout instanceof LayoutHost && toLayout instanceof LayoutHost) {
         final PowerListCallback fromHeader = ((LayoutHost)fromLayout).getHeader();
         final PowerListCallback toHeader = ((LayoutHost)toLayout).getHeader();

         // Header copying needs both layouts to be hosts, a ready source header, and a target
         // header whose top item has a view and is not cached.
         if (fromHeader != null && fromHeader.isReady() && toHeader != null) {
            final ListItem fromHeaderItem = fromHeader.getLastItem();
            final View fromHeaderView = (View)UiUtils.nonNull(fromHeaderItem.getView());
            final int toLayoutIndex = PowerList.getOtherLayoutIndex(fromLayout.position);

            final LayoutResult fromRes = fromHeaderItem.getOrCreateMetrics(fromLayout.position);

            final FastTextView t1 = (FastTextView)fromHeaderView.findViewById(R.id.listHeaderTitle);
            final ListItem toListItem = toHeader.getTopItem();

            if (t1 != null && toListItem != null && !toListItem.cached) {
               final ViewGroup toSimpleHeaderView = (ViewGroup)toListItem.getView();
               if (toSimpleHeaderView != null) {
                  // Copy the source header title, scene and metrics to the dest header

                  // Hide source header title:
                  savedVisibility = t1.getVisibility();
                  // The visibility saved above is what onEnd puts back, rather than forcing
                  // VISIBLE.
                  t1.setVisibility(View.INVISIBLE);
                  hiddenView = t1;

                  // Set source title to the to-header:
                  FastButton gridButton = (FastButton)toSimpleHeaderView.findViewById(R.id.listHeaderTitle);
                  if (gridButton != null) {
                     gridButton.setText(t1.getText());
                  }

                  // Set header scene:
                  final int scene = (fromRes.scene == R.id.paddedScene)? R.id.paddedScene : 0;
                  final Scene toRootScene = (Scene)UiUtils.assertNonNull(((SceneHolder)toSimpleHeaderView).getScene());
                  toRootScene.canHandleKey(scene);

                  // The target header gets the source metrics at the source layout index with the
                  // padded or zero scene, and at the other index with the no-padding scene.
                  LayoutResult toRes = toListItem.getOrCreateMetrics(fromLayout.position);
                  toRes.copyFrom(fromRes);
                  toRes.setScene(scene);

                  // Copy placeholder bounds to the 'other' layout:
                  toRes = toListItem.getOrCreateMetrics(toLayoutIndex);
                  toRes.copyFrom(fromRes);
                  toRes.setScene(R.id.noPaddedScene);

                  final int w = toRes.getWidth();
                  final int h = toRes.getHeight();

                  // The target header is measured and laid out at the size copied from the source
                  // header.
                  UiUtils.measureAndLayout(toSimpleHeaderView, w, h);
               }
            }
         }
      }

      // Example: source bounds height 1600 and a handed-off view at y 300, height 200 give -800 +
      // 300 + 200 = -300; with no handed-off view the offset is -800.
      setTransitionOffsets(fromLayout, toLayout, true, 0, -fromLayout.bounds.height() / 2 + viewY + viewH, 0, 0);

      // For a multi-column source, the source layout gets bounds scaled to the list size and the
      // target gets the handed-off view's rectangle.
      boolean isFromHSectionLayout = fromLayout instanceof SectionLayout && ((SectionLayout)fromLayout).columns > 1;
      if (isFromHSectionLayout) {
         final int w = list.getWidth();
         final int h = list.getHeight();

         if (fromLayout instanceof RectListener) {
            setBoundsScaled((RectListener)fromLayout, viewX, viewY, viewX + viewW, w, h);
         }

         if (toLayout instanceof RectListener) {
            setBounds((RectListener)toLayout, viewX, viewY, viewX + viewW, viewY + viewH);
         }
      }

      if (fromView != null) {
         // The handed-off view is moved to the front between beginLayoutLock and endLayoutLock so
         // it draws above the target's rows.
         list.beginLayoutLock();
         list.bringChildToFront(fromView);
         list.endLayoutLock();
      }

      return true;
   }


   @Override
   public final void onEnd(PowerList list, boolean isReverse) {
      if (hiddenView != null) {
         // Restores the value saved before hiding, then lets the base class finish.
         hiddenView.setVisibility(savedVisibility);
         hiddenView = null;
      }
      super.onEnd(list, isReverse);
   }


}
