// Stand-in for the Go engine's package natives (sharedengine.Sharedengine, served by libgojni.so
// in the real AAR), as a Robolectric shadow: tests list it with ShadowEngine in @Config(shadows).
// Keys are real X25519 keys (BouncyCastle); start hands the VPN's descriptor to a ShadowEngine.
package sharedengine;

import java.security.SecureRandom;
import java.util.Base64;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Sharedengine.class)
public class ShadowSharedengine {
    private static final SecureRandom RANDOM = new SecureRandom();

    // The bridge needs no setup here.
    @Implementation
    protected static void _init() {}

    @Implementation
    protected static String newPrivateKey() {
        return Base64.getEncoder().encodeToString(new X25519PrivateKeyParameters(RANDOM).getEncoded());
    }

    @Implementation
    protected static String publicKey(String privateKey) {
        byte[] key = Base64.getDecoder().decode(privateKey);
        if (key.length != 32) throw new IllegalArgumentException("invalid private key");
        return Base64.getEncoder().encodeToString(new X25519PrivateKeyParameters(key, 0).generatePublicKey().getEncoded());
    }

    // Called by the VPN service as start(tunFd, address, privateKey).
    @Implementation
    protected static Engine start(long fd, String address, String privateKey) throws Exception {
        if (fd < 0 || !address.startsWith("10.253.")) throw new IllegalArgumentException("invalid tunnel");
        publicKey(privateKey);
        return ShadowEngine.open((int) fd, address, privateKey);
    }
}
