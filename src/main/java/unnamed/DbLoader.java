/*
 * Loads the database once on a background thread and shares the result through the volatile state
 * field, which is written and waited on under the class monitor. start2 claims the load by setting
 * state to 1. Concurrent callers wait until loadDatabase stores 2 or -1 and calls notifyAll. The
 * optional callback is posted to the Handler after loading.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.rest.RestProvider;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Loads the database once on a background thread; state: 1 loading, 2 loaded, -1 failed.
 */
public final class DbLoader{

	public static volatile int state;

	public final boolean start2(@NonNull final Context context, final DoneCallback callback, final Handler cbHandler){
		if(state == 2 || state == -1){
			return false;
		}
		synchronized(DbLoader.class){
			if(state == 2 || state == -1){
				return false;
			}
			if(state == 1){
				// Loops because wait may return early; a caller that waited gets false.
				while(state == 1){
					try{
						DbLoader.class.wait();
					}catch(InterruptedException e){
					}
				}
			}else{
				// Claimed under the monitor before the thread starts, so a concurrent caller waits
				// instead of loading again.
				state = 1;

				new Thread(){
					@Override
					public final void run(){
						loadDatabase(context);
						if(callback != null && cbHandler != null){
							cbHandler.post(new Runnable(){
								@Override
								public final void run(){
									callback.onDone();
								}
							});
						}
					}
				}.start();

				return true;
			}
		}
		return false;
	}
	/*package*/ static boolean loadDatabase(@NonNull Context context){
		context = (Context)UiUtils.assertNonNull(context.getApplicationContext());
		boolean res = true;
		try{
			final RestProvider dbhelper = (RestProvider)context.getSystemService("__RestProvider");
			dbhelper.getWritableDatabase();
			boolean fixIntegrity = ((Application)context.getApplicationContext()).getPreviousVersionCode() < 791;
			((AppScannerSupport)context.getSystemService("__AppScannerSupport")).onDbLoaderScanRequest(fixIntegrity);
			res = true;
			synchronized(DbLoader.class){
				state = 2;
			}

		}catch(Throwable t){
			Log.e("DbLoader", "", t);
			res = false;
			synchronized(DbLoader.class){
				state = -1;
			}

		}finally{
			synchronized(DbLoader.class){
				// Done on success and on failure, releasing callers waiting in start2.
				DbLoader.class.notifyAll();
			}
		}
		return res;
	}

	public interface DoneCallback{
		void onDone();
	}
}
