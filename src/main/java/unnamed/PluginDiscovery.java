/*
 * Finds native plugins that installed apps declare in an XML resource named by their manifest
 * meta-data, and appends a PluginInfo for each valid entry to the caller's list.
 * readPluginsFromApp resolves the resource id and hands it to parsePluginsXml with checks on.
 * parsePluginsXml walks the <plugins> root, reads the attributes of each <plugin>, validates them,
 * filters by type, and resolves the native library file. Both methods return false when nothing
 * could be parsed.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.plugin.NativePluginManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PluginDiscovery {
	/**
	 * Meta-data keys tried in order; the first one holding a nonzero resource id wins.
	 */
	private static final String[] pluginMetaKeys = {
		"com.lanvobex.PowerampPlugins"
	};

	/**
	 * Returns false if the app has no meta-data, has none of the keys, or the key's value is not a
	 * nonzero int. Otherwise it returns the result of parsing with skipChecks false, so the
	 * library file must exist and be readable.
	 */
	public static boolean readPluginsFromApp(PackageManager pm, ApplicationInfo ai, int[] acceptedTypes, ArrayList plugins) {
		final Bundle metaData = ai.metaData;
		if( metaData == null ) return false;

		int resId = 0;
		for( int i = 0; i < pluginMetaKeys.length; i++){
			if( pluginMetaKeys[i] != null && metaData.containsKey(pluginMetaKeys[i]) ){
				resId = metaData.getInt(pluginMetaKeys[i], 0);
				if( resId != 0 ) break;
			}
		}

		if( resId != 0 ){
			return parsePluginsXml(pm, ai, resId, acceptedTypes, false, plugins);
		}
		return false;
	}

	/**
	 * With skipChecks true, the library file check is skipped, resource ids for name, author and
	 * description are kept for later localization, and the lib attribute may be empty. Returns
	 * true once the whole <plugins> element has been read, even if no plugin was added.
	 */
	public static boolean parsePluginsXml(PackageManager pm, ApplicationInfo ai, int resId, int[] acceptedTypes, boolean skipChecks, ArrayList plugins) {
		final String appLabel = ai.loadLabel(pm).toString();
		final String packageName = ai.packageName;
		final StringBuilder sb = new StringBuilder();

		XmlResourceParser parser = null;
		try {
			final Resources resources = pm.getResourcesForApplication(ai);
			parser = resources.getXml(resId);

			String tag;
			int type;
			int depth;

			// Skips the prolog to the first start tag; at END_DOCUMENT the name is null and the
			// root check below throws.
			do {
				type = parser.next();
			} while( type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT );
			tag = parser.getName();
			if( !"plugins".equals(tag) ){
				throw new RuntimeException("XML document must start with <plugins> tag, found=" + tag + " at " + parser.getPositionDescription() + " app=" + packageName);
			}

			depth = parser.getDepth();

			// Runs until the END_TAG at the depth of <plugins>, or end of document, so only direct
			// children of the root are handled here.
			while( ((type = parser.next()) != XmlPullParser.END_DOCUMENT) && (type != XmlPullParser.END_TAG || parser.getDepth() > depth) ){
				if( type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT ){
					continue;
				}

				tag = parser.getName();

				if( "plugin".equals(tag) ){
					parsePlugin: {
						final int atCount = parser.getAttributeCount();
						final PluginInfo pi = new PluginInfo();
						// Marks the type as unset; the same value is what the type parse yields
						// for an unknown type, and it fails the check below.
						pi.pluginType = -1;
						// A failed attribute stops attribute parsing; the definition is then validated as it is
						for( int i = 0; i < atCount; i++){
							final String name = parser.getAttributeName(i);
							if( "name".equals(name) ){
								pi.name = getAttributeString(resources, parser, i);
								if( !TextUtils.isEmpty(pi.name) ){
									if( skipChecks ){
										// Resource ids are stored only in this mode; a literal
										// string leaves the id at 0.
										pi.nameResId = parser.getAttributeResourceValue(i, 0);
									}
								}else{
									Log.e("PluginDiscovery", "bad attribute=" + name + " at " + parser.getPositionDescription() + " app=" + packageName);
									break;
								}
							}else if( "lib".equals(name) ){
								pi.libName = parser.getAttributeValue(i);
								if( pi.libName != null ) pi.libName = pi.libName.trim();
								if( skipChecks ){
								}else if( TextUtils.isEmpty(pi.libName) ){
									Log.e("PluginDiscovery", "bad attribute=" + name + " at " + parser.getPositionDescription() + " app=" + packageName);
									break;
								}else if( !isSafeRelativePath(pi.libName) ){
									Log.e("PluginDiscovery", "bad lib name in attribute=" + name + " at " + parser.getPositionDescription() + " app=" + packageName);
									break;
								}
							}else if( "libBasePath".equals(name) ){
								pi.libBasePath = parser.getAttributeValue(i);
								if( pi.libBasePath != null ) pi.libBasePath = pi.libBasePath.trim();
								// Unlike lib, this check applies even when skipChecks is true.
								if( TextUtils.isEmpty(pi.libBasePath) ){
									Log.e("PluginDiscovery", "bad attribute=" + name + " at " + parser.getPositionDescription() + " app=" + packageName);
									break;
								}else if( !isSafeRelativePath(pi.libBasePath) ){
									Log.e("PluginDiscovery", "bad path in attribute=" + name + " at " + parser.getPositionDescription() + " app=" + packageName);
									break;
								}
							}else if( "uniqName".equals(name) ){
								pi.uniqueName = parser.getAttributeValue(i);
								if( pi.uniqueName != null ) pi.uniqueName = pi.uniqueName.trim();
								if( !TextUtils.isEmpty(pi.uniqueName) ){
								}else{
									Log.e("PluginDiscovery", "bad attribute=" + name + " at " + parser.getPositionDescription() + " app=" + packageName);
									break;
								}
							}else if( "type".equals(name) ){
								String val = parser.getAttributeValue(i);
								if( val != null ){
									val = val.trim();
									pi.pluginType = NativePluginManager.parsePluginType(val, skipChecks);
								}
								if( pi.pluginType == -1 ){
									Log.e("PluginDiscovery", "bad attribute=" + name + " val=" + val + " at " + parser.getPositionDescription() + " app=" + packageName);
									break;
								}
							}else if( "author".equals(name) ){
								pi.author = getAttributeString(resources, parser, i);
								if( pi.author != null ){
									pi.author = pi.author.trim();
									if( skipChecks ){
										pi.authorResId = parser.getAttributeResourceValue(i, 0);
									}
								}
							}else if( "description".equals(name) ){
								pi.description = getAttributeString(resources, parser, i);
								if( pi.description != null ){
									pi.description = pi.description.trim();
									if( skipChecks ){
										pi.descriptionResId = parser.getAttributeResourceValue(i, 0);
									}
								}
							}else if( "hidden".equals(name) ){
								pi.hidden = parser.getAttributeBooleanValue(i, false);
							}else{
								// Any attribute after an unknown one is never read, so the checks
								// below see only the attributes before it.
								Log.e("PluginDiscovery", "unknown attribute=" + name + " at " + parser.getPositionDescription());
								break;
							}
						}

						// Name, unique name and a parsed type are always required. lib may be
						// omitted only when the type has its top bit (0x80000000) set.
						if( TextUtils.isEmpty(pi.name) || TextUtils.isEmpty(pi.uniqueName) || pi.pluginType == -1 || (TextUtils.isEmpty(pi.libName) && (pi.pluginType & 0x80000000) == 0) ){
							Log.e("PluginDiscovery", "bad plugin definition at " + parser.getPositionDescription() + " app=" + packageName);
							break parsePlugin;
						}

						// A null filter accepts every type; otherwise the type must equal one of
						// the listed values exactly.
						if( acceptedTypes == null ){
						}else{
							boolean acceptType = false;
							for( int i = 0; i < acceptedTypes.length; i++){
								if( acceptedTypes[i] == pi.pluginType ){
									acceptType = true;
									break;
								}
							}
							if( !acceptType ){
								break parsePlugin;
							}
						}

						File file = null;
						if( !TextUtils.isEmpty(pi.libName) || (pi.pluginType & 0x80000000) == 0 ){
							// Bare names are mapped to platform form, so "foo" becomes
							// "libfoo.so", while "libfoo.so" stays as given.
							if( !pi.libName.startsWith("lib") || !pi.libName.endsWith(".so") ){
								pi.libName = System.mapLibraryName(pi.libName);
							}
							sb.setLength(0);
							if( !TextUtils.isEmpty(pi.libBasePath) ){
								// With libBasePath "plugins" and lib "foo", this builds the data
								// directory, then "/plugins/libfoo.so"; without libBasePath it
								// uses the app's native library directory.
								sb.append(ai.dataDir).append(File.separatorChar).append(pi.libBasePath).append(File.separatorChar).append(pi.libName);
							}else{
								sb.append(ai.nativeLibraryDir).append(File.separatorChar).append(pi.libName);
							}
							file = new File(sb.toString());
							pi.libPath = file.getAbsolutePath();
						}

						// When the library is omitted, file stays null, so such a plugin is kept
						// only when skipChecks is true.
						if( skipChecks || file != null && file.exists() && file.canRead() ){
						}else{
							Log.e("PluginDiscovery", "Can't find/read library=" + (file != null ? file.getAbsolutePath() : "") + " lib=" + pi.libName + " libBasePath=" + pi.libBasePath);
							break parsePlugin;
						}
						// Each plugin from one app gets that app's label.
						pi.label = appLabel;
						plugins.add(pi);
					}
				}else{
					Log.e("PluginDiscovery", "bad tag=" + tag + " at " + parser.getPositionDescription() + " app=" + packageName);
				}
				// Skips the rest of the child element, including nested tags, through its end tag,
				// for both accepted and rejected elements.
				skipToEndTag(parser);
			}
			return true;
		}catch( RuntimeException e ){
			Log.e("PluginDiscovery", "", e);
			return false;
		}catch( Exception e ){
			Log.e("PluginDiscovery", "", e);
		}finally{
			if( parser != null ){
				parser.close();
			}
		}

		return false;
	}

	/**
	 * Rejects any value containing "..", for example "a/../b".
	 */
	private static boolean isSafeRelativePath(String path) {
		return path.indexOf("..") == -1;
	}

	/**
	 * If the attribute references a string resource, it is resolved through the app's Resources;
	 * otherwise the literal value is used. The result is trimmed, and it is null when the
	 * attribute has no value.
	 */
	private static String getAttributeString(Resources resources, XmlResourceParser parser, int i) {
		final int resId = parser.getAttributeResourceValue(i, 0);
		String str;
		if( resId != 0 ){
			str = resources.getString(resId);
		}else{
			str = parser.getAttributeValue(i);
		}
		if( str != null ) str = str.trim();
		return str;
	}

	/**
	 * At a START_TAG, END_TAG reports the same depth as its start tag, so this reads up to the
	 * matching end tag or the end of the document.
	 */
	private static void skipToEndTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		int type;
		final int depth = parser.getDepth();
		while( ((type = parser.next()) != XmlPullParser.END_DOCUMENT) && (type != XmlPullParser.END_TAG || parser.getDepth() > depth) ){
		}
	}
}
