/*
 * Finds skins declared by installed apps through a manifest meta-data key that points to an XML
 * resource. loadInstalledSkins scans all other apps, and findSkinsInApp reads the key. It either
 * parses the <skins> resource or, when the key has no resource id, adds a disabled placeholder
 * skin named after the app. parseSkinsXml passes each <skin> element to SkinInfo.fillFromXml and
 * appends the entries that pass.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SkinDiscovery {
	private static final String[] skinMetaKeys = {
		"com.lanvobex.PowerampSkins"
	};

	/**
	 * Failures in one app are logged and skipped, so the remaining apps are still scanned; flags 1
	 * asks for icons to be loaded.
	 */
	public static void loadInstalledSkins(Context context, @NonNull ArrayList skins) {
		try{
			ApplicationInfo thisAI = context.getApplicationInfo();
			PackageManager pm = context.getPackageManager();

			List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for( ApplicationInfo ai : list){
				if( ai == null ) continue;
				// The calling app is never scanned here, so skins parsed from it come only from
				// other callers.
				if( thisAI.packageName.equals(ai.packageName) ) continue;
				try{
					findSkinsInApp(context, pm, ai, skins, 1);
				}catch( Exception e ){
					Log.e("SkinDiscovery", "Failed to get resources from app=" + ai.packageName, e);
				}
			}
		}catch( Exception e ){
			Log.e("SkinDiscovery", "Failed to load skins from apks", e);
		}
	}

	public static void findSkinsInApp(Context context, @NonNull PackageManager pm, @NonNull ApplicationInfo appInfo, @NonNull ArrayList skins, int flags) {
		final Bundle metaData = appInfo.metaData;
		if( metaData == null ) return;

		for( int i = 0; i < skinMetaKeys.length; i++){
			if( skinMetaKeys[i] != null && metaData.containsKey(skinMetaKeys[i]) ){
				int resId = metaData.getInt(skinMetaKeys[i], 0);
				if( resId != 0 ){
					parseSkinsXml(context, pm, appInfo, skins, resId, flags);
				}else{
					Log.e("SkinDiscovery", "findExternalApkInfos bad meta app=" + appInfo + " meta=" + metaData.get(skinMetaKeys[i]) + " <meta-data> should have android:resource");
					SkinInfo si = new SkinInfo();
					si.disabled = true;
					// Bit 1 of flags asks for the app icon to be loaded.
					if( (flags & 1) != 0 ){
						si.icon = SkinInfo.loadIcon(pm, appInfo);
					}
					CharSequence sq = appInfo.loadLabel(pm);
					si.name = sq != null ? sq.toString() : appInfo.packageName;
					si.packageName = appInfo.packageName;
					si.builtin = false;

					skins.add(si);
				}
				// Only the first key found is handled, whether or not its resource id is valid.
				break;
			}
		}
	}

	public static boolean parseSkinsXml(Context context, @NonNull PackageManager pm, @NonNull ApplicationInfo appInfo, @NonNull ArrayList skins, int resId, int flags) {
		final String appLabel = UiUtils.emptyIfNull(appInfo.loadLabel(pm).toString());
		final String packageName = UiUtils.assertNonNull(appInfo.packageName);
		// Compares references, so the skins count as built-in only if the caller passed the
		// Context's own ApplicationInfo object.
		final boolean isBuiltin = appInfo == context.getApplicationInfo();
		File apkFile = null;

		if( !isBuiltin ){
			// External skins need a readable APK file, which is passed to fillFromXml.
			apkFile = new File(appInfo.publicSourceDir);
			if( !apkFile.isFile() || !apkFile.canRead() ){
				Log.w("SkinDiscovery", "findAPKPluginsForXml can't read publicSourceDir=" + apkFile + " for packageName=" + packageName);
				return false;
			}
		}

		XmlResourceParser parser = null;
		try{
			final Resources resources = pm.getResourcesForApplication(appInfo);
			parser = resources.getXml(resId);

			String tag;
			int type;
			int depth;

			do {
				type = parser.next();
			} while( type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT );
			tag = parser.getName();
			if( !"skins".equals(tag) ){
				throw new RuntimeException("findAPKPluginsForXml XML document must start with <skins> tag, found=" + tag + " at " + parser.getPositionDescription() + " app=" + packageName);
			}

			depth = parser.getDepth();

			// Same walk as for plugins: stops at the END_TAG of <skins> or at the end of the
			// document.
			while( ((type = parser.next()) != XmlPullParser.END_DOCUMENT) && (type != XmlPullParser.END_TAG || parser.getDepth() > depth) ){
				if( type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT ){
					continue;
				}

				tag = parser.getName();

				if( "skin".equals(tag) ){
					final SkinInfo si = new SkinInfo();
					if( si.fillFromXml(pm, appInfo, parser, resources, packageName, appLabel, apkFile, isBuiltin, flags) ){
						skins.add(si);
					}else{
						Log.e("SkinDiscovery", "findAPKPluginsForXml bad skin definition at " + parser.getPositionDescription() + " app=" + packageName);
					}
				}else{
					Log.e("SkinDiscovery", "findAPKPluginsForXml bad tag=" + tag + " at " + parser.getPositionDescription() + " app=" + packageName);
				}

				if( parser.getDepth() == depth ){
					skipToEndTag(parser);
				}
			}
			return true;
		}catch( RuntimeException e ){
			Log.e("SkinDiscovery", "", e);
			return false;
		}catch( Exception e ){
			Log.e("SkinDiscovery", "", e);
		}finally{
			if( parser != null ){
				parser.close();
			}
		}

		return false;
	}

	/**
	 * Resolves a string resource reference if present, otherwise uses the literal value; trims it,
	 * and returns null for a missing value.
	 */
	public static String getAttributeString(Resources resources, XmlResourceParser parser, int i) {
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

	private static void skipToEndTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		int type;
		final int depth = parser.getDepth();
		while( ((type = parser.next()) != XmlPullParser.END_DOCUMENT) && (type != XmlPullParser.END_TAG || parser.getDepth() > depth) ){
		}
	}
}
