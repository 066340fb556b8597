package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.OverScroller;

import java.lang.reflect.Method;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Requests a scroll performance boost while acquired
 */
public final class PerfBoost
{
	@NonNull
	private final Boost impl;

	private int depth;

	/**
	 * Looks the instance up as an application-level system service named "__PerfBoost"; if the
	 * Application doesn't provide it, the result is null.
	 */
	public static PerfBoost get(Context context)
	{
		if(!(context instanceof Application))
			context = context.getApplicationContext();

		return (PerfBoost) context.getSystemService("__PerfBoost");
	}

	public PerfBoost(Application context)
	{
		Boost impl = null;

		// The reflective boost is tried only on matching devices and kept only if its method
		// resolved; otherwise the scroller fallback is used.
		if("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER))
		{
			SamsungBoost boost = new SamsungBoost();
			if(boost.isSupported())
				impl = boost;
		}

		if(impl == null)
		{
			impl = new ScrollerBoost(context);
		}
		this.impl = impl;
	}

	/** Calls should be balanced of course */
	public final void acquire()
	{
		// depth counts nested acquires: only the first one starts the boost and only the last
		// release stops it. A release at zero is ignored.
		if(depth == 0)
		{
			impl.start();
		}
		depth++;
	}

	public final void release()
	{
		if(depth > 0)
		{
			depth--;
			if(depth == 0)
			{
				impl.stop();
			}
		}
	}

	static abstract class Boost
	{
		public abstract boolean isSupported();
		public abstract boolean start();
		public abstract boolean stop();
	}

	static final class SamsungBoost extends Boost
	{
		@Nullable
		private Method method;

		public SamsungBoost()
		{
			// The method is looked up only from Android N on; any failure leaves it null, so
			// isSupported() returns false.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				try
				{
					Class<?> clazz = Class.forName("com.samsung.android.os.SemPerfManager");
					method = clazz.getDeclaredMethod("onSmoothScrollEvent", boolean.class);
				}
				catch(Throwable tr)
				{
					Log.w("PerfBoost", "", tr);
				}
			}
		}

		@Override
		public final boolean isSupported()
		{
			return method != null;
		}

		@Override
		public final boolean start()
		{
			if(method != null)
			{
				try
				{
					// The method is static, so it takes no receiver. Any error is swallowed and
					// reported as false.
					method.invoke(null, true);
					return true;
				}
				catch(Throwable tr)
				{
				}
			}
			return false;
		}

		@Override
		public final boolean stop()
		{
			if(method != null)
			{
				try
				{
					method.invoke(null, false);
					return true;
				}
				catch(Throwable tr)
				{
				}
			}
			return false;
		}
	}

	static final class ScrollerBoost extends Boost
	{
		@NonNull
		private final OverScroller scroller;

		public ScrollerBoost(Application a)
		{
			scroller = new OverScroller(a);
			// Near-zero friction keeps the fling running until stop() aborts it.
			scroller.setFriction(0.00001f);
		}

		@Override
		public final boolean isSupported()
		{
			return true;
		}

		@Override
		public final boolean start()
		{
			scroller.startScroll(0, 0, 0, 1, 10000);
			// The bounds sit far past any reachable value, so the fling isn't clamped early.
			scroller.fling(0, 0, 0, 100, 0, Integer.MAX_VALUE / 2, 0, Integer.MAX_VALUE / 2, 0, 0);
			return true;
		}

		@Override
		public final boolean stop()
		{
			scroller.abortAnimation();
			return true;
		}
	}
}
