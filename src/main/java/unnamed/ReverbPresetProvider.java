/*
 * Exposes the reverb_presets table as a library source and seeds its built-in rows. Instances
 * register a list URI and a single-id URI, build list queries that match the free-text selection
 * against preset names and sort by name, and add an id filter for single-row URIs. The static
 * helpers seed the defaults: resetPresets deletes the rows with ids up to 1000 and then calls
 * insertDefaultPresets, which pairs a string-array resource of names with fixed parameter strings.
 * The navigation and display getters throw AssertionError when called.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

public final class ReverbPresetProvider extends LibrarySource implements LibraryEntity.QueryBuilderHook {
	@NonNull
	private static final String[] PRESET_ID_PROJECTION = { "reverb_presets._id" };
	@NonNull
	private static final String[] PRESET_NAME_PROJECTION = { "reverb_presets.name" };

	@NonNull
	public static final String[] PRESET_PROJECTION = {
			"reverb_presets._id",
			"name",
			"_data"
	};

	@NonNull
	public final Uri contentUri;

	public ReverbPresetProvider(@NonNull final RestLibrary library) {
		super(library);
		// Built by appending the same "reverb_presets" segment that registerUris matches, so the
		// URI from getContentUri resolves back to this source.
		contentUri = library.rootUri.buildUpon().appendEncodedPath("reverb_presets").build();
	}

	@Override
	public void registerUris(final UriHandler.UriRegistry registry) {
		// "#" matches one numeric segment, so the second code marks single-preset URIs that
		// appendIdSelection handles.
		registry.addUri("reverb_presets", 268436356, this);
		registry.addUri("reverb_presets/#", 805307269, this);
	}

	@Override
	public Uri getParentUri(final Uri uri) { throw new AssertionError(); }

	@Override
	public Uri getRootUri(final Uri uri) { throw new AssertionError(); }

	@Override
	public int getTitleRes() { throw new AssertionError(); }

	@Override
	public int getPluralsRes() { throw new AssertionError(); }

	@Override
	public int getIconAttr() { throw new AssertionError(); }

	@Override
	public Uri getContentUri() { return contentUri; }

	@Override
	public String[] buildQuery(final Uri uri, final SQLiteQueryBuilder qb, final String selection
			, final StringBuilder sel, final ArrayList<String> args, final String[] qargs) {
		// Fills the shared out-parameters: the table goes into qb, LIKE conditions are appended to
		// sel with their values in args, and qargs[1] carries the sort order.
		qb.setTables("reverb_presets");

		RestLibrary.appendLikeClauses(selection, PRESET_NAME_PROJECTION, sel, args);

		qargs[1] = "name"; // sort order
		return PRESET_ID_PROJECTION;
	}

	@Override
	public SQLiteQueryBuilder appendIdSelection(final SQLiteQueryBuilder qb, final Uri uri, final int match, final ArrayList<String> args) {
		// An id of zero means the path has no trailing id, so null is returned and no filter is
		// added; for a path ending in "/5" the raw segment "5" is bound to the placeholder.
		final long id = RestLibrary.parseTrailingId(uri.getEncodedPath());
		if (id != 0) {
			qb.setTables("reverb_presets");
			qb.appendWhere("reverb_presets._id");
			qb.appendWhere("=?");
			args.add(RestLibrary.getLastPathSegment(uri));
		} else {
			return null;
		}
		return qb;
	}

	/**
	 * Deletes the built-in presets (ids up to 1000) and inserts them again.
	 */
	public static void resetPresets(final Context context, final SQLiteDatabase db) {
		// Rows with ids above 1000 are left untouched; only the built-in id range is cleared
		// before reinsertion.
		db.delete("reverb_presets", "_id <= 1000", null);

		insertDefaultPresets(context, db);
	}

	public static void insertDefaultPresets(final Context context, final SQLiteDatabase db) {
		// One ContentValues is reused, which works because every iteration overwrites all three
		// keys.
		final ContentValues values = new ContentValues();
		final CharSequence[] names = context.getResources().getTextArray(R.array.reverb_names);
		final String presets[] = {
				"1=0.0;2=0.6970213;3=0.81444156;4=0.0;5=0.50;6=0.0;7=0.89834315;8=1.0;",
				"1=0.51898223;2=0.7093144;3=0.0;4=0.94572;5=0.44;6=0.5255431;7=0.2586396;8=1.0;",
				"1=0.0;2=1.0;3=1.0;4=0.0;5=0.32;6=0.62293524;7=0.5294075;8=1.0;",
				"1=0.7267943;2=0.905343;3=0.27195704;4=0.54128265;5=0.37;6=0.5830082;7=0.36289334;8=1.0;",
				"1=0.6020329;2=0.801616;3=0.3168983;4=0.25056827;5=0.3750593;6=0.34842435;7=0.44140986;8=1.0;",
				"1=0.24476308;2=0.7045222;3=0.5030038;4=0.12124112;5=0.45;6=0.42505726;7=0.41231552;8=1.0;",
				"1=0.99273175;2=0.6207867;3=0.8282098;4=0.44543958;5=0.3755351;6=0.7394479;7=0.8401153;8=1.0;",
				"1=0.02965866;2=0.109779954;3=1.0;4=0.03626263;5=0.47;6=0.43655583;7=0.98939615;8=1.0;",
		};
		// Either array can bound the loop; with 8 parameter strings and 6 names only 6 rows are
		// written.
		final int len = Math.min(names.length, presets.length);
		// Ids run 1000 down to 993 for eight rows, so all of them stay inside the range that
		// resetPresets deletes.
		for (int i = 0; i < len; i++) {
			// built-in presets get ids counting down from 1000
			values.put("_id", 1000 - i);
			values.put("name", names[i].toString());
			values.put("_data", presets[i]);

			// CONFLICT_REPLACE lets insertDefaultPresets run on its own over existing built-ins
			// without failing on duplicate ids.
			db.insertWithOnConflict("reverb_presets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}
