package com.lanvobex.audioplayer.dialogs;

import unnamed.CursorQueries;
import unnamed.Operation;

final class EditNameActivity$6 extends Operation {
	final CursorQueries cursorQueries;
	final EditNameActivity activity;

	EditNameActivity$6(EditNameActivity activity, CursorQueries cQ) {
		this.activity = activity;
		this.cursorQueries = cQ;
	}

	/**
	 * Exact match on the field. The cursor stays open in state for the chained step, which closes
	 * it.
	 */
	@Override public final boolean process(Object o) {
		EditNameActivity.EditState state = (EditNameActivity.EditState) o;
		state.cursor = cursorQueries.provider.query(state.uri, activity.projection, state.field + "=?", new String[]{state.name}, null);

	return true;
	}

}
