package common;

/** The signer of a package: the SHA-256 of its signing certificate, in lower-case hex (SkinVerifier.resolveSigner). */
public final class SignerInfo {
	public final String signerKey;

	public SignerInfo(String signerKey) {
		this.signerKey = signerKey;
	}
}
