/*
 * Keeps a view's checked state in step with a state bus chosen by ids read from styled attributes.
 * Attaching to a window looks up the bus, seeds the checked state from hasState(valueId) and
 * subscribes to the bus's message bus; detaching unsubscribes. Incoming messages with stateMsgId
 * set the checked state, and updateCheckedState posts the view's current state back on the same
 * message bus.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

public class CheckedStateBinder implements MessageBus.BusMessageListener, StateBusIdSetter {

   protected @NonNull View boundView;
   
   protected int stateBusId;

   protected int stateMsgId;
   
   protected boolean invertState;
   
   protected int valueId;
   
   protected int checkedStateValue;
   
   protected int uncheckedStateValue;
   
   /**
    * Stays MessageBus.NOOP while not subscribed; detachFromStateBus uses this value to tell
    * whether an unsubscribe is needed.
    */
   private @NonNull MessageBus stateMsgBus = MessageBus.NOOP;

   public CheckedStateBinder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, @NonNull View boundView) {
      this.boundView = boundView;

      final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckedStateBinder, defStyleAttr, defStyleRes);
    
      stateBusId = a.getResourceId(0, -1);
      stateMsgId = a.getResourceId(2, -1);
      invertState = a.getBoolean(3, true);
      valueId = a.getResourceId(1, -1);
      checkedStateValue = a.getResourceId(4, -1);
      uncheckedStateValue = a.getResourceId(5, -1);

      a.recycle();
   }

   public void onViewAttachedToWindow(View view) {
      attachToStateBus();
   }
   
   public void onViewDetachedFromWindow(View view) {
      detachFromStateBus();
   }

   private void attachToStateBus() {
      // Both a bus id and a value id are needed; with either left at the -1 default, nothing is
      // subscribed.
      if(stateBusId!=-1 && valueId!=-1) {
         @NonNull View view = boundView;
         
         StateBus stateBus=StateBus.BusProvider.BusProviderLookup.getProvider(view.getContext()).getProvider().getBus(stateBusId);
         
         boolean isChecked=stateBus.hasState(valueId);
         if(view instanceof Checkable) {
            ((Checkable)view).setChecked(isChecked);
         }
         stateMsgBus=stateBus.getStateMsgBus();
         stateMsgBus.subscribe(this);
      }
   }
   
   private void detachFromStateBus() {
      if(stateMsgBus!=MessageBus.NOOP) {
         stateMsgBus.unsubscribe(this);
         stateMsgBus=MessageBus.NOOP;
      }
   }

   public final int getStateBusId() { return stateBusId; }

   @Override
   public void setStateBusId(int stateBusId) {
      // Setting the same id again does nothing; any change first drops the old subscription, and
      // ids -1 and 0 leave the binder detached.
      if(this.stateBusId!=stateBusId) {
         detachFromStateBus();
         this.stateBusId=stateBusId;
         if(stateBusId==-1 || stateBusId==0) {
            return;
         }
         attachToStateBus();
      }
   }

   public final void updateCheckedState() {
      // A view that is not Checkable counts as checked, so checkedStateValue is posted.
      boolean isChecked=true;
      @NonNull View view=boundView;
      if(view instanceof Checkable) {
         isChecked=((Checkable)view).isChecked();
      }
      stateMsgBus.postNow(this, isChecked ? checkedStateValue : uncheckedStateValue, 0,0,null);
   }

   @Override
   public void onBusMsg(MessageBus bus, int msgId, int arg1, int arg2, Object obj) {
      if (msgId == stateMsgId) {
         @NonNull View view=boundView;
         if(view instanceof Checkable) {
            boolean isChecked; 
            // With invertState (true by default), arg1 of 1 checks the view; without it, arg1 of 0
            // checks it and 1 unchecks it.
            if (invertState) {
               isChecked = (arg1==1);
            } else {
               isChecked = (arg1==0);
            }
            ((Checkable)view).setChecked(isChecked);
         }
      }
   }
}
