package core;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Copies an intent keeping only what its tests accept: the launch intent of the main screen is rebuilt this way
 * before it is used. flags masks the flags kept; an extra is kept when extraFilters holds a test for its key that
 * accepts its value.
 */
public final class QueryBuilder {
	public int flags;
	public Source actionFilter, dataFilter, typeFilter, categoryFilter, packageFilter, componentFilter, clipDataFilter;
	public HashMap extraFilters;
	public boolean allowClipDataText, allowSomeComponents, allowSelector;

	public Intent build(Intent src) {
		Intent dst = new Intent();
		if (allowSomeComponents && src.getComponent() != null && componentFilter.accepts(src.getComponent())) dst.setComponent(src.getComponent());
		if (src.getPackage() != null && packageFilter.accepts(src.getPackage())) dst.setPackage(src.getPackage());
		dst.setFlags(src.getFlags() & flags);
		if (src.getAction() != null && actionFilter.accepts(src.getAction())) dst.setAction(src.getAction());
		Uri data = src.getData() != null && dataFilter.accepts(src.getData()) ? src.getData() : null;
		String type = src.getType() != null && typeFilter.accepts(src.getType()) ? src.getType() : null;
		dst.setDataAndType(data, type);
		if (src.getCategories() != null) {
			for (String category : src.getCategories()) {
				if (categoryFilter.accepts(category)) dst.addCategory(category);
			}
		}
		Bundle extras = src.getExtras();
		if (extras != null && extraFilters != null) {
			Bundle kept = new Bundle();
			for (String key : extras.keySet()) {
				Source test = (Source) extraFilters.get(key);
				if (test != null && test.accepts(extras.get(key))) kept.putAll(subBundle(extras, key));
			}
			if (!kept.isEmpty()) dst.putExtras(kept);
		}
		ClipData clip = src.getClipData();
		if (clip != null) {
			ClipData keptClip = null;
			for (int i = 0; i < clip.getItemCount(); i++) {
				ClipData.Item item = clip.getItemAt(i);
				CharSequence text = allowClipDataText ? item.getText() : null;
				Uri uri = item.getUri() != null && clipDataFilter.accepts(item.getUri()) ? item.getUri() : null;
				if (text == null && uri == null) continue;
				ClipData.Item keptItem = new ClipData.Item(text, null, uri);
				if (keptClip == null) keptClip = new ClipData(clip.getDescription(), keptItem);
				else keptClip.addItem(keptItem);
			}
			if (keptClip != null) dst.setClipData(keptClip);
		}
		if (allowSelector && src.getSelector() != null) dst.setSelector(build(src.getSelector()));
		return dst;
	}

	private static Bundle subBundle(Bundle extras, String key) {
		Bundle one = new Bundle(extras);
		for (String other : extras.keySet()) {
			if (!other.equals(key)) one.remove(other);
		}
		return one;
	}
}
