package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static-only wrapper that sends raw binder transactions to the "media.audio_flinger" service,
 * which it looks up in ServiceManager by reflection.
 */
public final class AudioFlingerProxy {
	private static IBinder audioFlingerBinder;
	private static Class serviceManagerClass;
	private static Method getServiceMethod;
	private AudioFlingerProxy() {}
	/**
	 * Also returns 0 when the service can't be obtained, when transact returns false, or when any
	 * Throwable is thrown.
	 */
	public static int getFormatForOutput(int output) {
		int format = 0;
		System.nanoTime();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			IBinder audioFlinger = getAudioFlinger();
			if (audioFlinger == null) return format;
			String interface_token = audioFlinger.getInterfaceDescriptor();
			// The interface token is read from the binder itself, so it always matches the
			// descriptor the service reports.
			data.writeInterfaceToken(interface_token);
			data.writeInt(output);
			boolean success = audioFlinger.transact(5, data, reply, 0);
			if (success) {
				format = reply.readInt();
			} else {
				Log.e("AudioFlinger", "getFormatForOutput audioFinger call failed");
			}
		} catch (Throwable t) {
			Log.e("AudioFlinger", "", t);
		} finally {
			// Runs on every path, including the early return for a null binder, so both parcels
			// are always recycled.
			data.recycle();
			reply.recycle();
		}
		return format;
	}
	public static int getSampleRateForOutput(int output) {
		int rate = 0;
		System.nanoTime();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			IBinder audioFlinger = getAudioFlinger();
			if (audioFlinger == null) return rate;
			String interface_token = audioFlinger.getInterfaceDescriptor();
			data.writeInterfaceToken(interface_token);
			data.writeInt(output);
			boolean success = audioFlinger.transact(3, data, reply, 0);
			if (success) {
				rate = reply.readInt();
			} else {
				Log.e("AudioFlinger", "getSampleRateForOutput audioFinger call failed");
			}
		} catch (Throwable t) {
			Log.e("AudioFlinger", "", t);
		} finally {
			data.recycle();
			reply.recycle();
		}
		return rate;
	}
	/**
	 * Resolves the binder lazily under the class lock. A null result isn't cached, so the lookup
	 * is retried on the next call, while the reflected method is kept.
	 */
	private static IBinder getAudioFlinger() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		synchronized (AudioFlingerProxy.class) {
			if (audioFlingerBinder == null) {
				if (serviceManagerClass == null) {
					serviceManagerClass = Class.forName("android.os.ServiceManager");
					getServiceMethod = serviceManagerClass.getMethod("getService", new Class<?>[] {String.class});
				}
				Object result = getServiceMethod.invoke(null, "media.audio_flinger");
				audioFlingerBinder = (IBinder) result;
			}
			return audioFlingerBinder;
		}
	}
}
