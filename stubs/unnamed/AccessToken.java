// Stand-in for the support-portal SDK (UserVoice, shrunk into package unnamed; not served by a registry, and its
// server is not reachable from this build): only the members the code calls.
package unnamed;

/** The signed-in user's portal token. */
public class AccessToken extends BaseApiRequest {
}
