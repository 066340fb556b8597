package common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lanvobex.audioplayer.plugin.SkinInfo;

/**
 * A drawable that a skin package names by resource id, loaded from that package's resources when shown.
 */
public class ResourceDrawableSource {
	public final int id;
	public final Resources resources;

	public ResourceDrawableSource(int id, Resources resources) {
		this.id = id;
		this.resources = resources;
	}

	public Drawable resolveDrawable(String name, SkinInfo skin) {
		try {
			return resources.getDrawable(id, null);
		} catch (Resources.NotFoundException e) {
			Log.e("ResourceDrawableSource", "no drawable for " + name + " in " + skin, e);
			return null;
		}
	}
}
