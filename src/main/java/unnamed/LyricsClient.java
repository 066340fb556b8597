package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The link to an installed lyrics app. LyricsActivity asks whether one is there (an activity for
 * {@link #createLyricsIntent} or {@link #createSearchIntent}); {@link #start} binds its lyrics
 * service, and once {@link #isReady} the activity sends it the track through serviceMessenger,
 * with replyMessenger for its answer.
 */
public final class LyricsClient implements ServiceConnection {
	public static final String ACTION_LYRICS = "com.lanvobex.lyrics.action.SHOW";
	public static final String ACTION_SEARCH = "com.lanvobex.lyrics.action.SEARCH";
	public static final String ACTION_SERVICE = "com.lanvobex.lyrics.action.SERVICE";

	public final Context context;
	public final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()));
	@Nullable public Messenger serviceMessenger;
	@Nullable public String requestId;
	private boolean bound;

	public LyricsClient(Context context) {
		this.context = context;
	}

	public static Intent createLyricsIntent() {
		return new Intent(ACTION_LYRICS);
	}

	public static Intent createSearchIntent() {
		return new Intent(ACTION_SEARCH);
	}

	/** Binds the first service that answers ACTION_SERVICE; with none installed nothing is bound. */
	public void start() {
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(ACTION_SERVICE), 0);
		if(services.isEmpty()) {
			return;
		}
		Intent intent = new Intent(ACTION_SERVICE).setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
		bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public boolean isReady() {
		return serviceMessenger != null;
	}

	public void release() {
		if(bound) {
			bound = false;
			context.unbindService(this);
		}
		serviceMessenger = null;
	}

	@Override public void onServiceConnected(ComponentName name, IBinder service) {
		serviceMessenger = new Messenger(service);
	}

	@Override public void onServiceDisconnected(ComponentName name) {
		serviceMessenger = null;
	}
}
