package misc;

/** The answer to a permission request made from a dialog: the permissions and their grant results. */
public class PermissionResult {
	public final String[] permissions;
	public final int[] grantResults;

	public PermissionResult(String[] permissions, int[] grantResults) {
		this.permissions = permissions;
		this.grantResults = grantResults;
	}
}
