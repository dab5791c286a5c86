/*
 * Requests the current user's allowed products as a JSON array from the authorization-server
 * endpoint, sending the identity-provider access token.
 */
package se.pelrabex.launcher.store.authorization;

import jakarta.json.JsonArray;

import java.io.IOException;
import java.util.logging.Logger;

import se.pelrabex.auth.AppsAuth;
import se.pelrabex.auth.EndPoint;

public class AuthorizationServerConnection {
    private static final Logger LOG = Logger.getLogger(AuthorizationServerConnection.class.getName());


    public JsonArray getAllowedProducts() throws IOException {
        EndPoint endPoint = AppsAuth.getAS();
        return endPoint.get(JsonArray.class, "users/me/products", AppsAuth.getIDPAccessToken());
    }
}
