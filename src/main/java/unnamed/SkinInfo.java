/*
 * Describes one skin and fills itself from a skin XML element. fillFromXml reads the element's
 * attributes and records container, builtin flag, package and path. It then optionally loads the
 * app icon and walks the element's children. Option tags go through parseOption; radio and popup
 * tags go through parseSelect, which parses its own nested options. Invalid children are logged
 * and skipped. Only an empty name makes fillFromXml return false. getPrefix builds the preference
 * key prefix from the package or builtin marker and the style resource id.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.xmlpull.v1.XmlPullParser;

/**
 * Represents a discovered skin
 */
public final class SkinInfo {
	@Nullable public String description;
	@Nullable public String author;

	/** If non-zero defines the theme ID of the main skin style. */
	public int resId;

	/**
	 * Holds SkinOption and SkinSelect entries in XML order; it is a raw List, cast to
	 * List<SkinOption> where it is read.
	 */
	@Nullable public List options;

	public boolean disabled;

	/**
	 * When true, packageName and path are left as they were, and getPrefix uses "skin_" instead of
	 * the package name.
	 */
	public boolean builtin;
	@Nullable public String packageName;
	/** Absolute file path for non-builtin skins */
	@Nullable public String path;
	@Nullable public Drawable icon;

	/**
	 * fillFromXml returns false when a name attribute resolves to null or empty; a skin with no
	 * name attribute at all keeps name null and still succeeds.
	 */
	public String name;

	/** Skins loader container type */
	public String container;

	/**
	 * Each option is followed by a space, so a non-empty options part ends with a trailing space.
	 */
	@Override public final String toString() {
		StringBuilder s = new StringBuilder();
		if (options != null) for (SkinOption o : (List<SkinOption>) options) {
			s.append(o.toString()).append(" ");
		}

		return super.toString() + " disabled=" + disabled + " isBuiltin=" + builtin + " resId=0x" + Integer.toHexString(resId)
				+ " name=" + name + " container=" + container + " description=" + description + " author=" + author + " icon=" + icon
				+ " options=" + s;
	}

	/**
	 * Fills skin from XML attributes in any order
	 *
	 * @return false on error and skin must be discarded
	 */
	public final boolean fillFromXml(@NonNull PackageManager pm, @NonNull ApplicationInfo app, @NonNull XmlResourceParser xml, @NonNull Resources appRes,
			@NonNull String packageName, @NonNull String container, @Nullable File path, boolean isBuiltin, int flags) {
		// Attributes are matched by name in any order; an unknown attribute is only logged and
		// does not reject the skin.
		for (int i = 0, size = xml.getAttributeCount(); i < size; ++i) {
			String attr = xml.getAttributeName(i);
			if ("name".equals(attr)) {
				name = SkinDiscovery.getAttributeString(appRes, xml, i);
				if (UiUtils.isNullOrEmpty(name)) {
					Log.e(SkinInfo.class.getSimpleName(), "bad attribute=" + attr + " at " + xml.getPositionDescription() + " app=" + packageName);
					return false;
				}
			} else if ("author".equals(attr)) {
				author = SkinDiscovery.getAttributeString(appRes, xml, i);
				if (author != null) author = author.trim();
				// A blank author attribute becomes "...", but a skin with no author attribute
				// keeps author null.
				if (UiUtils.isNullOrEmpty(author)) author = "...";
			} else if ("description".equals(attr)) {
				description = SkinDiscovery.getAttributeString(appRes, xml, i);
				if (description != null) description = description.trim();
			} else if ("style".equals(attr)) {
				resId = xml.getAttributeResourceValue(i, 0);
			} else {
				Log.e(SkinInfo.class.getSimpleName(), "unknown attribute=" + attr + " at " + xml.getPositionDescription());
			}
		}

		this.container = container;
		this.builtin = isBuiltin;

		if (!isBuiltin) {
			this.packageName = packageName;
		}

		if (!isBuiltin && path != null) this.path = path.getAbsolutePath();

		// Only the bit with value 1 is read here; it requests the app icon.
		if ((flags & 1) != 0) {
			icon = loadIcon(pm, app);
		}

		try {
			List<SkinOption> options = this.options;
			// Depth is captured before reading children, so the loop ends at this element's own
			// end tag. Deeper tags that parseSelect does not consume, such as tags nested inside
			// an option, are also seen here.
			int depth = xml.getDepth();

			// Existing options are kept and appended to if fillFromXml runs again on the same
			// object.
			if (options == null) {
				options = new ArrayList(4);
				this.options = options;
			}

			for (int type; (type = xml.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || xml.getDepth() > depth); ) {
				if (type != XmlPullParser.END_TAG && type != XmlPullParser.TEXT) {
					if (type == XmlPullParser.START_TAG) {
						String tag = xml.getName();
						if ("option".equals(tag)) {
							SkinOption o = parseOption(xml, appRes, false);
							if (o != null) options.add(o);
						} else if ("radio".equals(tag)) {
							SkinSelect select = parseSelect(xml, appRes, app);
							if (select != null) {
								select.popup = true;
								options.add(select);
							}
						} else if ("popup".equals(tag)) {
							SkinSelect select = parseSelect(xml, appRes, app);
							if (select != null) {
								select.popup = false;
								// A popup needs a name but a radio does not. An unnamed popup is
								// dropped after parseSelect has already consumed its children.
								if (UiUtils.isNullOrEmpty(select.name)) {
									Log.e(SkinInfo.class.getSimpleName(), "fillFromXml name required for popup=" + select + " for skin=" + this + " at " + xml.getPositionDescription());
								} else options.add(select);
							}
						} else {
							Log.e(SkinInfo.class.getSimpleName(), "fillFromXml bad tag=" + tag + " app=" + app + " at " + xml.getPositionDescription());
						}
					}
				}
			}
		} catch (Exception e) {
			// A parse exception ends the child walk but keeps the options found so far, and the
			// method still returns true.
			Log.e(SkinInfo.class.getSimpleName(), "fillFromXml app=" + app, e);
		}

		return true;
	}

	/**
	 * @return New {@link SkinOption}
	 */
	@Nullable private SkinOption parseOption(XmlResourceParser xml, @NonNull Resources appRes, boolean optionInSelect) {
		// Unknown attribute names are ignored silently here, unlike in fillFromXml.
		SkinOption o = new SkinOption();

		for (int i = 0, size = xml.getAttributeCount(); i < size; ++i) {
			switch (xml.getAttributeName(i)) {
				case "name":
					o.name = SkinDiscovery.getAttributeString(appRes, xml, i);
					break;
				case "summary":
					o.summary = SkinDiscovery.getAttributeString(appRes, xml, i);
					break;
				case "overlapStyle":
					o.overlapStyle = xml.getAttributeResourceValue(i, 0);
					break;
				case "overlapAttr":
					o.overlapAttr = xml.getAttributeResourceValue(i, 0);
					break;
				case "checkedByDefault":
					o.checkedByDefault = xml.getAttributeBooleanValue(i, false);
					break;
				case "key":
					o.key = xml.getAttributeValue(i);
					break;
			}
		}

		// Name is always required. overlapStyle or overlapAttr, and a key, are required only for
		// standalone options, because options inside a select take the select's key.
		if (UiUtils.isNullOrEmpty(o.name)) {
			Log.e(SkinInfo.class.getSimpleName(), "parseSkinOption name required for option=" + o + " for skin=" + this + " at " + xml.getPositionDescription());
		} else if (!optionInSelect && o.overlapStyle == 0 && o.overlapAttr == 0) {
			Log.e(SkinInfo.class.getSimpleName(), "parseSkinOption overlapStyle or overlapAttr required for option=" + o + " for skin=" + this + " at " + xml.getPositionDescription());
		} else if (!optionInSelect && UiUtils.isNullOrEmpty(o.key)) {
			Log.e(SkinInfo.class.getSimpleName(), "parseSkinOption key required for option=" + o + " for skin=" + this + " at " + xml.getPositionDescription());
		} else return o;
		return null;
	}

	@Nullable private SkinSelect parseSelect(@NonNull XmlResourceParser xml, @NonNull Resources appRes, @NonNull ApplicationInfo app) {
		SkinSelect select = new SkinSelect();

		for (int i = 0, size = xml.getAttributeCount(); i < size; ++i) {
			String attr = xml.getAttributeName(i);
			if ("name".equals(attr)) {
				select.name = SkinDiscovery.getAttributeString(appRes, xml, i);
			} else if ("summary".equals(attr)) {
				select.summary = SkinDiscovery.getAttributeString(appRes, xml, i);
			} else if ("key".equals(attr)) {
				select.key = xml.getAttributeValue(i);
			} else if ("defaultValue".equals(attr)) {
				select.defaultValue = xml.getAttributeResourceValue(i, 0);
			}
		}

		// The list starts empty so the size check below works even if the loop throws at once.
		select.options = new ArrayList();

		int depth = xml.getDepth();
		try {
			// Reading stops at this select's own end tag, leaving the parser positioned for
			// fillFromXml's loop to continue.
			for (int type; (type = xml.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || xml.getDepth() > depth); ) {
				if (type != XmlPullParser.END_TAG && type != XmlPullParser.TEXT) {
					if (type == XmlPullParser.START_TAG) {
						String tag = xml.getName();
						if ("option".equals(tag)) {
							SkinOption option = parseOption(xml, appRes, true);
							if (option != null) {
								select.options.add(option);
								// Each child option is given the select's key, replacing any key
								// attribute it had.
								option.key = select.key;
							}
						} else {
							Log.e(SkinInfo.class.getSimpleName(), "fillFromXml bad tag=" + tag + " app=" + app + " at " + xml.getPositionDescription());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(SkinInfo.class.getSimpleName(), "fillFromXml app=" + app, e);
		}

		// A select with no key or no valid child options returns null, so the caller drops it.
		if (UiUtils.isNullOrEmpty(select.key)) {
			Log.e(SkinInfo.class.getSimpleName(), "fillFromXml key required for select=" + select + " for skin=" + this + " at " + xml.getPositionDescription());
		} else if (select.options.size() == 0) {
			Log.e(SkinInfo.class.getSimpleName(), "fillFromXml child options required for select=" + select + " for skin=" + this + " at " + xml.getPositionDescription());
		} else return select;
		return null;
	}

	/**
	 * Returns key prefix of this skin
	 */
	@NonNull public final String getPrefix() {
		// Example: a builtin skin with resId 255 gives "skin_ff_"; a non-builtin skin from package
		// p with the same id gives "p_ff_".
		if (builtin) {
			return "skin_" + Integer.toHexString(resId) + "_";
		} else {
			return packageName + "_" + Integer.toHexString(resId) + "_";
		}
	}

	@SuppressWarnings("deprecation")
	@Nullable static Drawable loadIcon(@NonNull PackageManager pm, @NonNull ApplicationInfo app) {
		// API 22 and later load the icon without the work-profile badge; earlier versions use
		// loadIcon.
		return Build.VERSION.SDK_INT >= 22? app.loadUnbadgedIcon(pm): app.loadIcon(pm);
	}

	// /////////////////////////////////////// Data classes /////////////////////////////////////////

	public static final class SkinSelect extends SkinOption {
		/**
		 * Resource value of the defaultValue attribute; 0 when it is absent or not a resource
		 * reference.
		 */
		public int defaultValue; // resId

		@Nullable public List options;

		/** Whether to show a popup list or radio group */
		public boolean popup;

		@Override public final String toString() {
			return super.toString() + " isPopup=" + popup + " options=" + options;
		}
	}

	public static class SkinOption {
		public String name;
		public String summary;
		public String key; // settings key

		public int overlapAttr;
		public int overlapStyle;

		/** If true, this option is initially checked by default */
		public boolean checkedByDefault;

		/**
		 * Starts from Object.toString, so each entry carries the class name and identity hash
		 * before its fields.
		 */
		@Override public String toString() {
			return super.toString() + " name=" + name + " overlapStyle=0x" + Integer.toHexString(overlapStyle) + " overlapAttr=0x" + Integer.toHexString(overlapAttr) + " key=" + key;
		}
	}
}
