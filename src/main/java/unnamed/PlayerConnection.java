package unnamed;

import common.BinderStub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.util.Log;

import com.lanvobex.audioplayer.player.PlayerService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Handles connection to the PlayerService. */
public abstract class PlayerConnection {
	/**
	 * States only move forward from DISCONNECTED to BINDING to BINDED. bind() acts only when
	 * DISCONNECTED, and markConnected() only when BINDING, so onConnected() fires at most once per
	 * bind.
	 */
	protected static final int DISCONNECTED_STATE = 0;
	protected static final int BINDING_STATE = 1;
	protected static final int BINDED_STATE = 2;
	
	@Nullable private static ComponentName componentName; // Not thread-safe, but ComponentName can be recreated, no problem
	
	@NonNull
	protected final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Callbacks that arrive after unbind(), or after bind() already connected through
			// getInstance(), are ignored so onConnected() is not called twice.
			if(state == BINDING_STATE) { // BINDED_STATE is set in markConnected()
				playerService = UiUtils.assertNonNull(((BinderStub)service).getService());
				PlayerConnection.this.markConnected();
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// In ContextConnection this unbinds and resets to DISCONNECTED, so a later connect()
			// binds again.
			PlayerConnection.this.onDisconnected();
		}
	};
	
	/** PlayerService instance, may be disconnected. */
	@Nullable protected PlayerService playerService;
	protected int state = DISCONNECTED_STATE;
	
	public PlayerConnection() {
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Nothing is released unless a service was attached. Errors are logged and not rethrown,
		// so super.finalize() still runs.
		if(playerService != null) {
			try {
				onDisconnected();
			} catch(Throwable tr) {
				Log.e("PlayerConnection", "", tr);
			}
		}
		super.finalize();
	}
	/**
	 * Binds to and starts PlayerService. Does nothing unless disconnected.
	 * Use state to check if bound already.
	 */
	protected final void bind(@NonNull Context context) {
		if(state == DISCONNECTED_STATE) {
			state = BINDING_STATE;
			
			// When the service already runs in this process, the connection completes
			// synchronously below instead of waiting for onServiceConnected().
			playerService = PlayerService.getInstance(); // getInstance() may return null
			
			// Built once and shared by all connections. Racing threads can only build equal
			// values.
			if(componentName == null) componentName = new ComponentName(context.getPackageName(), PlayerService.class.getName());
			Intent intent = new Intent();
			intent.setComponent(componentName);
			
			Context app = context;
			
			app.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			try {
				// Starting the service as well as binding keeps it alive after unbind. A start
				// failure is only logged, and the binding stays in place.
				app.startService(intent);
			} catch(Throwable t) {
				Log.w("PlayerConnection", "", t);
			}
			// Note: bind and start results are not checked
			
			if(playerService != null) markConnected(); // Service instance already available, mark as connected right away
		}
	}
	
	@MainThread
	final void markConnected() {
		if(state == BINDING_STATE) {
			state = BINDED_STATE;
			onConnected();
		}
	}
	
	protected final void unbind(@NonNull Context context) {
		if(state != DISCONNECTED_STATE) {
			// bind() called bindService() in both BINDING and BINDED, so unbindService() undoes it
			// in both. Its IllegalArgumentException for an unregistered connection is logged.
			try {
				context.unbindService(serviceConnection);
			} catch(IllegalArgumentException e) {
				Log.e("PlayerConnection", "", e);
			}
			// The state is reset unconditionally so bind() can run again.
			playerService = null;
			state = DISCONNECTED_STATE;
		}
	}
	
	public final boolean isDisconnected() {
		return (state == DISCONNECTED_STATE);
	}
	
	public abstract void connect();
	public abstract void onDisconnected();
	@MainThread
	public abstract void onConnected();
	
	/** A connection bound through the given Context. */
	public static class ContextConnection extends PlayerConnection {
		@NonNull protected final Context context;
		
		public ContextConnection(@NonNull Context context) {
			super();
			this.context = context;
		}
		
		@Override
		public final void connect() {
			// bind and unbind use the same Context, as unbindService() requires.
			bind(context);
		}
		@Override
		public final void onDisconnected() {
			unbind(context);
		}
		
		@Override
		public void onConnected() {
		}
	}
}
