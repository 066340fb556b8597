package unnamed;

import android.database.Cursor;

import com.lanvobex.audioplayer.rest.RestProvider;

/** A preset name that no row of the table has yet: the name itself, else the name with the next free number ("My preset 2"). */
public final class PresetNameResolver {
	private PresetNameResolver() {
	}

	public static String resolve(RestProvider provider, String name, String table) {
		final Cursor c = provider.query(provider.restLibrary.rootUri.buildUpon().appendEncodedPath(table).build(),
				new String[] {table + ".name"}, table + ".name LIKE ?", new String[] {name + "%"}, null);
		if (c == null) return name;
		try {
			java.util.HashSet<String> taken = new java.util.HashSet<>();
			while (c.moveToNext()) taken.add(c.getString(0));
			String res = name;
			for (int i = 2; taken.contains(res); i++) res = name + " " + i;
			return res;
		} finally {
			c.close();
		}
	}
}
