package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;

public final class Charsets {
	@NonNull
	private volatile static Charset defaultCharset = Charset.defaultCharset();

	/** UTF-8 Charset */
	@NonNull public final static Charset UTF8 = Charset.forName("utf-8");

	@NonNull
	public static Charset getDefaultCharset(){
		return defaultCharset;
	}

	public final static void setDefaultCharset(String enc){
		// A null, empty or "_default_" name picks Windows-1251 for Russian locales and ISO-8859-1
		// otherwise.
		if(TextUtils.isEmpty(enc) || "_default_".equals(enc)){
			//not specified - use a language specific default
			enc = "ru".equalsIgnoreCase(Locale.getDefault().getLanguage())? "Windows-1251": "ISO-8859-1";
		}
		try{
			// An unknown or unsupported name is logged and falls back to the platform default
			// instead of throwing.
			defaultCharset = NullChecks.assertNonNull(Charset.forName(enc));
		}catch(Throwable e){
			Log.e("Charsets", "", e);
			defaultCharset = NullChecks.nonNull(Charset.defaultCharset());
		}
	}

}
