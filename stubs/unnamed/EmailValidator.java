// Stand-in for the support-portal SDK (UserVoice, shrunk into package unnamed; not served by a registry, and its
// server is not reachable from this build): only the members the code calls.
package unnamed;

import android.util.Patterns;

public final class EmailValidator {
	private EmailValidator() {
	}

	public static boolean isValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
