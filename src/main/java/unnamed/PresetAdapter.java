/*
 * Each entry's textRes serves as both its stable id and its match key. Rows whose textRes equals
 * one fixed value get their loadable layout loaded, and both removal paths unload it.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.lanvobex.widget.Behavior;
import com.lanvobex.widget.LoadableBehavior;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Adapter over an ObjectList of LibraryList.LibraryEntry items. Rows at pos >= 0 are entries, and
 * negative positions are special rows the base class handles.
 */
public final class PresetAdapter extends BaseCursorAdapter {
	
	@Nullable
	private ObjectList presets;


	@Override
	protected final void bindCursor(final @Nullable CursorQueries.QueryArgs cur) {
		final LibraryList.LibraryLoader loader = (LibraryList.LibraryLoader) cur;
		// A null cursor binds an empty list, so presets is not left null.
		if (loader != null) {
			presets	= loader.items; 
		} else {
			presets	= new ObjectList();
		}
	}

	public PresetAdapter(
			final @NonNull Context context,
			final @NonNull ViewRecycler viewRecycler,
			final @NonNull Arena arena,
			final int viewType,
			final UriEntity uriEntity) {
		super(context, viewRecycler, arena,
				viewType,
				0,
				2131558723,
				0, 0, 0,
				-1,
				2130968684,
				uriEntity, null, false);
	}
	
	@Override
	public final int getLayoutRes(final int pos) {
		// Every entry row gets the same fixed value; negative positions go to the base class.
		return pos >= 0 ? 2131558723 : super.getLayoutRes(pos);
	}

	
	@Override
	protected final void bindRow(@NonNull final View row, @NonNull final ListItem view, final int curRealPos, final int pos) {
    	if (pos >= 0) {
    		final ObjectList presets = (ObjectList) UiUtils.nonNull(this.presets);
			// Rows that are not a TrackItemListener are left unbound.
			if (row instanceof PooledItemAdapter.TrackItemListener) {
				final LibraryList.LibraryEntry data = ((LibraryList.LibraryEntry[]) presets.items)[pos];
				// The entry's layoutRes is resolved as a string resource and passed to the row as
				// text.
				final String layout = context.getResources().getString(data.layoutRes);
				// Only loads; with false nothing happens, and unloading waits for releaseLayout on
				// removal.
				setLayoutLoaded(row, data.textRes == 268436256);
				((PooledItemAdapter.TrackItemListener) row).onPlay(data.position, pos, layout, null, data.labelRes);
			}

    	} else {
    		bindSpecialView(row, view, curRealPos, pos);
    	}
	}
	
	public static void setLayoutLoaded(final @NonNull View row, final boolean load) {
		final LoadableBehavior behavior = (LoadableBehavior) Behavior.TagHelper.getBehaviorTag(row, R.id.tag_loadable_behavior);
		// Does nothing when the row carries no loadable behavior tag.
		if (behavior != null && load) {
			behavior.loadLayout(-1);
		}
	}
	
	public static void releaseLayout(final View row) {
		final LoadableBehavior behavior = (LoadableBehavior) Behavior.TagHelper.getBehaviorTag(row, R.id.tag_loadable_behavior);
		if (behavior != null) {
			behavior.unloadLayout();
		}
	}

	@Override
	public final void removeView(final ListItem view, final int viewPos, final View row) {
		// Any layout loaded in bindRow is released before the base removes the row.
		releaseLayout(row);
		super.removeView(view, viewPos, row);
	}
	
	@Override
	public final void onViewRemoved(final ListItem view) {
		final View row = view.getView();
		if (row != null) {
			releaseLayout(row);
		}
		super.onViewRemoved(view);
	}
	
	@Override
	public final void bindRowText(@NonNull final View row, @NonNull final ListItem view, final int curRealPos, final int pos) {
		if (row instanceof PooledItemAdapter.TrackItemListener) {
            // Binds fixed placeholder text with position -1 in place of an entry.
            final String text = context.getString(2131230729);
    		((PooledItemAdapter.TrackItemListener) row).onPlay(0, -1, text, null, 0);
		}
	}

	
	@Override
	public final void onViewBound(final ListItem view, final View row) {
		// This adapter must never receive this call; reaching it throws.
		throw new AssertionError();
	}


	@Override
	public final long getStableId(final int position) {
		// Position -1, positions outside the list, or no list give 0.
		if (position != -1) {
			final ObjectList presets = this.presets; 
			if (position >= 0 && presets != null && position < presets.size) {
				final LibraryList.LibraryEntry data = ((LibraryList.LibraryEntry[]) presets.items)[position];
				return data.textRes;
			}
		} 
		return 0;
	}


	@Override
	public final int match(final long id, int position, final int firstVisiblePosition, final int lastVisiblePosition, final boolean partialsAllowed) {
		final ObjectList presets = this.presets; 
		if (presets != null) {
			// Checks the hinted position first and then scans from the start, so among entries
			// sharing a textRes the first wins; -1 means no match, and the visible range and
			// partialsAllowed are not used.
			if (position >= 0 && position < presets.size) {
				final LibraryList.LibraryEntry data = ((LibraryList.LibraryEntry[]) presets.items)[position];
				if (data.textRes == id) { return position; }
			}
			for (int i = 0; i < presets.size; i++) {
				final LibraryList.LibraryEntry data = ((LibraryList.LibraryEntry[]) presets.items)[i];
				if (id == data.textRes) { return i; }
			}
		} 
		return -1;
	}
}
