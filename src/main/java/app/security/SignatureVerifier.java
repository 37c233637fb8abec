/*
 * Checks that a Base64 signature over a string was made with the RSA private key matching the
 * app's stored public key, using SHA1withRSA over the string's default-charset bytes. An empty
 * input, a key that will not parse, or any exception during verification gives false instead of
 * throwing.
 */
package app.security;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import app.config.KeyProvider;

public abstract class SignatureVerifier {
	public static boolean verify(String data, String signature) {
		if(TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) return false;
		// The key is decoded again on each call, and a null key ends in false.
		PublicKey key=parsePublicKey(KeyProvider.getEncodedPublicKey());
		return key!=null && verifySignature(key, data, signature);
	}

	private static PublicKey parsePublicKey(String key) {
		try {
			// Base64-encoded X.509 key
			byte[] pubKeyBytes =Base64.decode(key, Base64.DEFAULT);

			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKeyBytes));
		}catch(Throwable err) {
			return null;
		}
	}
	private static boolean verifySignature(PublicKey key, String data, String sign) {
		try {
			byte[] signature=Base64.decode(sign, Base64.DEFAULT);
			Signature sig=Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes());
			return sig.verify(signature);
		}catch(Throwable e) {
			return false;
		}
	}
}
