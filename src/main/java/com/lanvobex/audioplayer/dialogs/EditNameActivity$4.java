package com.lanvobex.audioplayer.dialogs;

import android.database.Cursor;

import unnamed.CursorQueries;
import unnamed.Operation;
import unnamed.RestLibrary;

final class EditNameActivity$4 extends Operation {

	final CursorQueries cursorQueries;
	final EditNameActivity activity;

	EditNameActivity$4(EditNameActivity activity, CursorQueries cursorQueries) {
		this.activity = activity;
		this.cursorQueries = cursorQueries;
	}

	@Override public final boolean process(Object o) {
		return findNextName((EditNameActivity.EditState) o);
	}

	/**
	 * Finds the highest number after "name " and adds one. For "Mix", substrPos is 4 and the
	 * pattern is "Mix %". With no match the result is "Mix 1"; if "Mix 3" is the highest, it is
	 * "Mix 4".
	 */
	private boolean findNextName(EditNameActivity.EditState state) {
		String name = state.name;
					
		int substrPos = name.length() + 1;
		final String pattern = RestLibrary.escapeLike(name + ' ') + '%';
		name = name + ' ';
		state.name = name + "1";
		String field = state.field;
		final String[] projection = new String[]{"SUBSTR(" + field + ", " + substrPos + ") AS _name",};
		final Cursor c = state.cursor = cursorQueries.provider.query(state.uri, projection, field + " LIKE ? ESCAPE '\\' COLLATE NOCASE", new String[]{pattern}, "CAST(SUBSTR(" + field + ", " + substrPos + ") AS INTEGER) DESC LIMIT 1" );
		if( c != null ) {
			try {
				if( c.moveToNext() ) {
					state.name = name + (c.getInt(0) + 1);
				}
			} finally {
				c.close();
			}
		}
		return true;
	}

}
