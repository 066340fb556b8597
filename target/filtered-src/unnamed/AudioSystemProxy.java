package unnamed;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sends raw binder transactions to the "audio" service. The transaction codes depend on the
 * platform version and are fixed once in the static initializer.
 */
public final class AudioSystemProxy {
	private static int trackPlayerTransaction = 0, playerEventTransaction = 0, releasePlayerTransaction = 0, reservedTransaction = 0;
	private static IBinder audioBinder;
	private static Class serviceManagerClass;
	private static Method getServiceMethod;
	static {
		// On P and later: track 1, reserved 2, event 3, release 4. Before P the same order starts
		// at 68: 68, 69, 70, 71.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			trackPlayerTransaction = 1;
			reservedTransaction = 1 + 1;
			playerEventTransaction = 1 + 2;
			releasePlayerTransaction = 1 + 3;
		} else {
			trackPlayerTransaction = 67 + 1;
			reservedTransaction = 67 + 2;
			playerEventTransaction = 67 + 3;
			releasePlayerTransaction = 67 + 4;
		}
	}
	private AudioSystemProxy() {}
	/**
	 * Returns the id from the reply, or 0 when the binder is null or transact returns false.
	 * Returns -1 when an exception is thrown or the reply size matches neither case below.
	 */
	public static int trackPlayer() {
		int piid = -1;
		System.nanoTime();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			IBinder audioBinder = getAudioBinder();
			if (audioBinder == null) return 0;

			String interface_token = audioBinder.getInterfaceDescriptor();
			data.writeInterfaceToken(interface_token);
			// The order of these writes is the request layout; reordering or dropping a value
			// changes what the service reads.
			data.writeInt(1);
			data.writeInt(11);
			data.writeInt(1);
			data.writeInt(2);
			data.writeInt(0);
			data.writeInt(0);
			data.writeInt(1);
			data.writeString("");
			data.writeInt(-1977);
			data.writeStrongBinder(null);
			boolean success = audioBinder.transact(trackPlayerTransaction, data, reply, 0);
			if (success) {
				// A 4-byte reply holds only the id. A reply of 8 bytes or more starts with a
				// status int before the id.
				if (reply.dataAvail() == 4) {
					piid = reply.readInt();
				} else if (reply.dataAvail() >= 8) {
					reply.readInt(); // status
					piid = reply.readInt();
				}
			} else {
				Log.e("AudioSystem", "trackPlayer call failed");
				piid = 0;
			}
		} catch (Throwable t) {
			Log.e("AudioSystem", "", t);
		} finally {
			data.recycle();
			reply.recycle();
		}
		return piid;
	}
	public static boolean playerEvent(int piid, int event) {
		System.nanoTime();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			IBinder audioBinder = getAudioBinder();
			if (audioBinder == null) return false;

			String interface_token = audioBinder.getInterfaceDescriptor();
			data.writeInterfaceToken(interface_token);
			data.writeInt(piid);
			data.writeInt(event);
			// With FLAG_ONEWAY the call doesn't wait for the service, so reply stays empty and
			// true only means the call was dispatched.
			boolean success = audioBinder.transact(playerEventTransaction, data, reply, IBinder.FLAG_ONEWAY);
			if (success) {
				return true;
			} else {
				Log.e("AudioSystem", "playerEvent call failed");
			}
		} catch (Throwable t) {
			Log.e("AudioSystem", "", t);
		} finally {
			data.recycle();
			reply.recycle();
		}
		return false;
	}
	public static boolean releasePlayer(int piid) {
		System.nanoTime();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			IBinder audioBinder = getAudioBinder();
			if (audioBinder == null) return false;

			String interface_token = audioBinder.getInterfaceDescriptor();
			data.writeInterfaceToken(interface_token);
			data.writeInt(piid);
			boolean success = audioBinder.transact(releasePlayerTransaction, data, reply, IBinder.FLAG_ONEWAY);
			if (success) {
				return true;
			} else {
				Log.e("AudioSystem", "releasePlayer call failed");
			}
		} catch (Throwable t) {
			Log.e("AudioSystem", "", t);
		} finally {
			data.recycle();
			reply.recycle();
		}
		return false;
	}
	/**
	 * Same lazy lookup as in getAudioFlinger: a null result is retried on later calls.
	 */
	private static IBinder getAudioBinder() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		synchronized (AudioSystemProxy.class) {
			if (audioBinder == null) {
				if (serviceManagerClass == null) {
					serviceManagerClass = Class.forName("android.os.ServiceManager");
					getServiceMethod = serviceManagerClass.getMethod("getService", new Class<?>[] {String.class});
				}
				Object result = getServiceMethod.invoke(null, "audio");
				audioBinder = (IBinder) result;
			}
			return audioBinder;
		}
	}
}
