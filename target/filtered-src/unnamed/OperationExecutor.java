package unnamed;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Actually executes/dispatches operation chain ops
 */
public interface OperationExecutor{
	void forward(@NonNull Operation op, int seq, @Nullable Object arg);

	void deliver(@NonNull Operation op, int seq, @Nullable Object arg);

	/**
	 * Runs operations synchronously on the calling thread. It has no state, so one shared instance
	 * is enough.
	 */
	final class DirectExecutor implements OperationExecutor{
		@NonNull
		public static final DirectExecutor INSTANCE = new DirectExecutor();

		@Override
		public final void deliver(@NonNull Operation op, int seq, @Nullable Object arg){
			op.deliver(seq, arg);
		}

		@Override
		public final void forward(@NonNull Operation op, int seq, @Nullable Object arg){
			op.forward(seq, arg);
		}
	}
}
