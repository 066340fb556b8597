package unnamed;

import android.util.Log;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Operation consists of more operations.
 * When initiated (enqueue), represents the first operation in a chain of operations that will get executed
 */
public abstract class Operation implements Runnable{

	@Nullable
	protected OperationExecutor executor;
	@Nullable
	protected Operation next;
	@NonNull
	protected Operation head;
	private int sequence;
	/**
	 * deliver drops sequences at or below this value. MIN_VALUE means nothing is cancelled.
	 */
	private int cancelledUpTo = Integer.MIN_VALUE;

	private Operation(@Nullable OperationExecutor executor){
		this.executor = executor;
		this.next = null;
		head = this;
	}

	public boolean isStopped(){
		return false;
	}

	public Operation(){
		this(OperationExecutor.DirectExecutor.INSTANCE);
	}

	/**
	 * Links next after this op; next must not be chained yet.
	 *
	 * @return next
	 */
	@NonNull
	public final Operation chain(@NonNull Operation next){
		// next must be unchained: its head must be itself and it must have no next.
		if(next.head != next || next.next != null){
			throw new IllegalArgumentException("next="+next+" already chained");
		}
		this.next = next;
		// Only the new op's head is set, so build chains from the head outwards:
		// a.chain(b).chain(c).
		next.head = head;
		return next;
	}

	@NonNull
	public final Operation setExecutor(@Nullable OperationExecutor executor){
		if(executor == null){
			this.executor = OperationExecutor.DirectExecutor.INSTANCE;
		}else{
			this.executor = executor;
		}
		return this;
	}

	@NonNull
	public final Operation enqueue(@Nullable Object arg){
		// Dispatch always starts at the head and uses the head's counter, whichever op enqueue was
		// called on.
		head.dispatch(arg);
		return this;
	}

	private int dispatch(@Nullable Object arg){
		int seq;
		synchronized(this){
			seq = sequence;
			sequence++;
			// Past Integer.MAX_VALUE the counter goes negative. For example, MAX_VALUE + 1 gives
			// MIN_VALUE, which is clamped to 0.
			if(seq < 0){
				// wrapped!
				seq = 0;
			}
		}
		OperationExecutor e = head.executor;
		if(e == null){
			throw new IllegalStateException("no executor me="+this);
		}
		// COMMENT REGARDING DISPATCH
		// the sequence is generated before the head is handed to its executor
		e.deliver(head, seq, arg);
		return seq;
	}

	public final void cancelAll(){
		// Every sequence up to sequence - 1 is dropped. Later enqueues get larger numbers and
		// still run.
		int seq = head.sequence - 1;
		// mark every op of the chain as cancelled up to the last issued sequence
		Operation me = head;
		while(true){
			me.cancelledUpTo = seq;
			if(me.next == null){
				break;
			}
			me = me.next;
		}
	}

	// not meant to be run directly
	@Override
	public void run(){
		// Operations travel as Message callbacks, but ExecutorHandler never calls run.
		throw new RuntimeException();
	}

	public final void deliver(int seq, @Nullable Object arg){
		// For a cancelled sequence this op does nothing, and the rest of the chain is never
		// reached.
		if(seq > cancelledUpTo){
			try{
				// A false result from process stops the chain at this op.
				if(process(arg)){
					Operation next = this.next;
					if(next != null){
						OperationExecutor exec = next.executor;
						// When the executor changes, the next op is handed to its own executor.
						// Otherwise it runs inside this call.
						if(exec != executor){
							if(exec == null){
								throw new IllegalStateException("no executor for op="+exec+" me="+this);
							}
							exec.deliver(next, seq, arg);
						}else{
							// same executor - deliver directly
							next.deliver(seq, arg);
						}
					}
				}
			}catch(Throwable t){
				Log.e("OperationChain", "", t);
				// arg also serves as the error callback when it implements ErrorCallback. After an
				// error the rest of the chain is forwarded, not delivered.
				if(arg instanceof ErrorCallback){
					((ErrorCallback)arg).onError(t);
				}
				forward(seq, arg);
			}
		}
	}

	/**
	 * Skips ops on the same executor without calling process. It hands off at the first op on a
	 * different executor, which continues forwarding there. It stops at the chain's end or when
	 * isStopped returns true.
	 */
	protected final void forward(int seq, @Nullable Object arg){
		Operation parent = this;
		while(!parent.isStopped()){
			Operation next = parent.next;
			if(next != null){
				OperationExecutor exec = next.executor;
				if(exec == parent.executor){
					// same executor - ignore executor
					parent = next;
					continue;
				}else if(exec != null){
					// different executor - forward through it
					exec.forward(next, seq, arg);
					break;
				}else{
					throw new IllegalStateException("no executor for op="+exec+" me="+parent);
				}
			}
			break;
		}
	}


	public abstract boolean process(@Nullable Object arg);

	public interface ErrorCallback{
		void onError(@Nullable Throwable t);
	}
}
