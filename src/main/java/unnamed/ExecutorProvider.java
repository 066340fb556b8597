/*
 * Hands out one shared background executor running on a thread named data. The executor is held
 * only through a WeakReference, so it can be collected once no caller keeps it.
 * getBackgroundExecutor returns the live instance or builds a new one under the provider's lock.
 * getExecutor wraps the same reference in a LazyExecutor that rebuilds through
 * getBackgroundExecutor once the referent is gone. The constructor creates the main-thread
 * executor and starts the background one at once.
 */
package unnamed;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.HandlerExecutor.BackgroundExecutor;

public class ExecutorProvider{

	@NonNull
	public final HandlerExecutor.MainExecutor mainExecutor;

	@Nullable
	/*package*/ WeakReference cachedRef;
	private LazyExecutor executor;

	public ExecutorProvider(){
		mainExecutor = new HandlerExecutor.MainExecutor();
		// start data thread
		getBackgroundExecutor();
	}

	@NonNull
	public final HandlerExecutor.BackgroundExecutor getBackgroundExecutor(){
		final long now = System.nanoTime();

		synchronized(this){
			HandlerExecutor.BackgroundExecutor executor;
			if(cachedRef != null){
				executor = (HandlerExecutor.BackgroundExecutor)cachedRef.get();
				if(executor != null){
					return executor;
				}
			}
			executor = new HandlerExecutor.BackgroundExecutor("data");
			cachedRef = new WeakReference(executor);
			return executor;
		}
	}

	@NonNull
	public final OperationExecutor getExecutor(){
		synchronized(this){
			if(executor == null){
				// Makes sure cachedRef is non-null before it is handed to the wrapper.
				getBackgroundExecutor();
				executor = new LazyExecutor(cachedRef){
					@Override
					protected final BackgroundExecutor createExecutor(){
						return getBackgroundExecutor();
					}
				};
			}
			return executor;
		}
	}

	abstract static class LazyExecutor implements OperationExecutor{
		@NonNull
		private WeakReference executorRef;

		public LazyExecutor(WeakReference executorRef){
			this.executorRef = executorRef;
		}

		// see OperationChain COMMENT REGARDING DISPATCH
		@Override
		public final void deliver(Operation op, int seq, Object arg){
			// If the weak referent was collected, a fresh executor is obtained and its reference
			// replaces the old one for later calls.
			BackgroundExecutor executor = (BackgroundExecutor)executorRef.get();
			if(executor == null){
				executor = createExecutor();
				executorRef = new WeakReference(executor);
			}
			executor.deliver(op, seq, arg);
		}

		// see OperationChain COMMENT REGARDING DISPATCH
		@Override
		public final void forward(Operation op, int seq, Object arg){
			BackgroundExecutor executor = (BackgroundExecutor)executorRef.get();
			if(executor == null){
				executor = createExecutor();
				executorRef = new WeakReference(executor);
			}
			executor.forward(op, seq, arg);
		}
		@NonNull
		protected abstract BackgroundExecutor createExecutor();
	}
}
