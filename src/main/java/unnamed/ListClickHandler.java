/*
 * Contract for list item actions: onLongTap and onItemClick each return whether the event was
 * consumed. Most nested interfaces add no methods and only tag an implementation by kind.
 * Interruptible adds isEnabled, and SelectionAware adds getSelectedIndex.
 */
package unnamed;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface ListClickHandler {
    public interface TransitionStarter2 extends ClickTarget {
    }
    
    public interface FadeKind extends ClickTarget {
    }
    
    public interface TextTransitionKind extends ClickTarget {
    }
    
    public interface SlideKind extends ClickTarget {
    }
    
    public interface TransitionStarter extends ClickTarget {
    }
    
    public interface ClickSource extends ClickTarget {
    }
    
    /**
     * Because it extends ListClickHandler, anything tagged with one of the kinds above must also
     * implement onLongTap and onItemClick.
     */
    public interface ClickTarget extends ListClickHandler, TransitionMarker {
    }
    
    public static interface ClickHandler extends ListClickHandler, TransitionMarker {
    }

    /**
     * Has no methods and acts only as a type tag.
     */
    public static interface TransitionMarker {
    }

    /**
     * @param pl
     * @param absX
     * @param absY
     * @return True if event consumed
     */
    boolean onLongTap(@NonNull PowerList pl, float absX, float absY);
    
    /**
     * Stands apart from ListClickHandler, so it can be implemented alone.
     */
    public static interface Interruptible {
        boolean isEnabled();
    }
    
    public static interface SelectionAware extends ListClickHandler.ClickHandler {
        int getSelectedIndex();
    }
    
    public static interface TapListener extends ListClickHandler.ClickHandler {}
    
    public static interface ClickListener extends ListClickHandler.ClickHandler {}

    /**
     * Do action on list item. 
     * 
     * @return True if this item has action and event consumed
     */
    boolean onItemClick(@NonNull PowerList pl, @Nullable TransitionManager.TransitionTarget anchorTarget, int clickViewId, int id, boolean selected, boolean multiTouch, @Nullable TransitionManager.TransitionListener doneCallback);
}
