// Stand-in for the maker's sign-in service (se.pelrabex.auth), which is not rebuilt here. It signs
// nobody in: it only keeps a session token so that the launcher's own code can run.
package se.pelrabex.auth;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class AppsAuth {

    private static volatile String sessionToken;

    /**
     * Keeps the token handed in, else makes a new random one.
     */
    public static void login(Path authDir, String idpSessionToken, boolean windows, CompletableFuture<String> tokenFuture) {
        sessionToken = idpSessionToken != null ? idpSessionToken : UUID.randomUUID().toString();
    }

    public static String getIDPSessionToken() {
        return sessionToken != null ? sessionToken : "";
    }

    public static String getIDPAccessToken() {
        return getIDPSessionToken();
    }

    /**
     * The authorization server, on the host in se.pelrabex.asHost.
     */
    public static EndPoint getAS() {
        return new EndPoint(System.getProperty("se.pelrabex.asHost", "https://as.vendor.example") + "/");
    }
}
