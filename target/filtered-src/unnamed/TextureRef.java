package unnamed;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds the result callback only weakly, so a pending texture request does not keep its receiver
 * reachable.
 */
public class TextureRef extends WeakReference {
	public int serial;
	public int type;
	public long id;
	public int queueSerial;

	public int flags;

	@Nullable
	Object extra;

	@Nullable
	BitmapWrapper bitmapWrapper;

	TextureSlot sameSourceMipmap;

	boolean lowResSent;
	boolean calledAAReady;

	public TextureRef(ResultCallback referent) {
		super(referent);
	}

	@Override
	public String toString() {
		return super.toString()
				+ " isHiRes=" + isHiRes()
				+ " queueSerial=" + queueSerial
				+ " type=" + type
				+ " id=" + id
				+ " serial=" + serial
				+ " lowResSentInRequestItemAA=" + lowResSent
				+ " calledAAReadyInRequestItemAA=" + calledAAReady
				+ " flags=0x" + Integer.toHexString(flags)
				+ " receiver=" + get()
				+ " sameSourceMipmap=" + sameSourceMipmap
				+ " bw=" + bitmapWrapper;
	}

	/** Bit 0 of flags marks a hi-res texture */
	public final boolean isHiRes() {
		// For example, flags 0x3 reads as hi-res and 0x2 does not.
		return (flags&1) != 0;
	}
}
