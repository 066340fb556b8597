/*
 * Runs Runnables on the thread of a given Looper. postDelayed wraps a Runnable in a pooled Message
 * via Message.obtain and queues it on CallbackHandler. That handler's dispatchMessage only runs
 * the message callback, so handleMessage is never reached.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.eclipse.jdt.annotation.NonNull;

public class RunnableHandler {
    @NonNull public CallbackHandler handler;

    public RunnableHandler(Looper looper) {
        handler = new CallbackHandler(looper);
    }

    public final boolean postDelayed(Runnable r, long delay) {
        // The delay is in milliseconds. As with Handler, the result is false if the message could
        // not be queued, for example while the looper is quitting.
        return sendMessageDelayed(obtainMessage(r), delay);
    }

    public final boolean sendMessageDelayed(Message msg, long delay) {
        return handler.sendMessageDelayed(msg, delay);
    }

    /** Handler that only runs the callbacks of its messages */
    final class CallbackHandler extends Handler {
        public CallbackHandler(Looper looper) { super(looper); }
        
        @Override public final void dispatchMessage(Message msg) {
            Runnable r = msg.getCallback();
            // Messages without a callback are silently dropped.
            if(r != null) r.run();
        }
    }

    public final Message obtainMessage(Runnable r) {
        return Message.obtain(handler, r);
    }

    @Override
    public String toString() {
        return super.toString() + " " + handler.toString();
    }
}
