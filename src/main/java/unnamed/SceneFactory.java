/*
 * Returns one main-thread message bus per tag, created on first request and cached. The lock makes
 * lookup plus insert atomic.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;

public final class SceneFactory implements MessageBus.BusProvider
{
	@NonNull
	private final Object lock = new Object();
	@NonNull
	private final SparseStateCache cache = new SparseStateCache(4);

	@Override
	@NonNull
	public final MessageBus provideBus(int tag)
	{
		synchronized(lock)
		{
			MessageBus bus = (MessageBus) cache.get(tag);
			if(bus == null)
			{
				bus = new MainThreadMessageBus(tag);
				cache.put(tag, bus);
			}
			return bus;
		}
	}
}
