package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Runs operations on a Handler's looper. The handler holds this executor only weakly, so a
 * background executor can be collected while its thread is still looping.
 */
public abstract class HandlerExecutor implements OperationExecutor{

	@NonNull
	public final ExecutorHandler handler;

	public HandlerExecutor(Looper looper){
		handler = new ExecutorHandler(looper, new WeakReference<>(this));
	}


	public final static class BackgroundExecutor extends HandlerExecutor{

		public BackgroundExecutor(String name){
			// LooperThread starts itself in its constructor, so getLooper has a running thread to
			// wait on and returns its looper.
			super(new LooperThread(name).getLooper());
			// The first life check comes after 60 s. The thread keeps running only while this
			// executor is reachable.
			handler.scheduleQuitCheck();
		}
	}

	public final static class MainExecutor extends HandlerExecutor{

		public MainExecutor(){
			super(Looper.getMainLooper());
		}
	}

	@Override
	protected void finalize() throws Throwable{
		super.finalize();
	}

	// see OperationChain COMMENT REGARDING DISPATCH
	@Override
	public final void deliver(Operation op, int seq, Object arg){
		// op becomes the message callback only as a carrier: dispatchMessage is overridden and
		// never runs it, and Operation.run throws.
		Message msg = Message.obtain(handler, op);
		msg.what = seq;
		msg.obj = arg;
		// The message kind goes in arg1 because what already holds the sequence.
		msg.arg1 = ExecutorHandler.MSG_deliver;
		msg.sendToTarget();
	}

	// see OperationChain COMMENT REGARDING DISPATCH
	@Override
	public final void forward(Operation op, int seq, Object arg){
		Message msg = Message.obtain(handler, op);
		msg.what = seq;
		msg.obj = arg;
		msg.arg1 = ExecutorHandler.MSG_forward;
		msg.sendToTarget();
	}

	public static final class LooperThread extends HandlerThread{

		public LooperThread(String name){
			super(name);
			start();
		}
	}

	// note: this handles on specifically provided Looper and HandlerThread - so that Looper.quit can be safely run from it
	public static final class ExecutorHandler extends Handler{
		final static int MSG_quit = 1;
		final static int MSG_lifecheck = 2;
		final static int MSG_deliver = 3;
		final static int MSG_forward = 4;
		@NonNull
		private final WeakReference executorRef;

		public ExecutorHandler(Looper looper, @NonNull WeakReference executorRef){
			super(looper);
			this.executorRef = executorRef;
		}

		/**
		 * Re-arms every 60 * 1000 ms = 60 s. what is -1 and unused; arg1 selects the kind.
		 */
		public final void scheduleQuitCheck(){
			// quit from myself once the executor is gone
			sendMessageDelayed(Message.obtain(this, -1, MSG_lifecheck/* arg1 */, 0), 60 * 1000);
		}

		@Override
		protected final void finalize() throws Throwable{
			super.finalize();
		}

		@Override
		public final void dispatchMessage(Message msg){
			// Switches on arg1, not what, because what carries the operation sequence. An unknown
			// kind throws.
			switch(msg.arg1){
				case MSG_deliver -> {
					Operation u = (Operation)msg.getCallback();
					Object arg = msg.obj;
					u.deliver(msg.what, arg);
				}
				case MSG_forward -> {
					Operation u = (Operation)msg.getCallback();
					Object arg = msg.obj;
					u.forward(msg.what, arg);
				}
				case MSG_lifecheck -> {
					if(executorRef.get() == null){
						// quitSafely still runs messages already due before the loop ends.
						Looper.myLooper().quitSafely();
					}else{
						scheduleQuitCheck();
					}
				}
				case MSG_quit -> {
					// quit drops every pending message, including undelivered operations.
					Looper.myLooper().quit();
				}
				default -> throw new RuntimeException("msg="+msg);
			}
		}
	}
}
