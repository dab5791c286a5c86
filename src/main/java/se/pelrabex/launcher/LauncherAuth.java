/*
 * Wraps the shared AppsAuth login. login passes the settings' auth directory, the IDP session
 * token, the Windows flag and a token future, then returns a stateless instance that reads the
 * session token back through AppsAuth.
 */
package se.pelrabex.launcher;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import se.pelrabex.auth.AppsAuth;
import se.pelrabex.launcher.store.authorization.AuthorizationServerConnection;

public class LauncherAuth {

    private final static Logger LOG = Logger.getLogger(LauncherAuth.class.getName());

    public static LauncherAuth login(Context ctx, Settings settings, String idpSessionToken, CompletableFuture<String> tokenFuture) {
        AppsAuth.login(settings.getAppsAuthDir(), idpSessionToken, ctx.isWindows(), tokenFuture);
        return new LauncherAuth();
    }

    private LauncherAuth() {
    }

    public String getSessionToken() {
        return AppsAuth.getIDPSessionToken();
    }

    public AuthorizationServerConnection getServerConnection() {
        return new AuthorizationServerConnection();
    }
}
