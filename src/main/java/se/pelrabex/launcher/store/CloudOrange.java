/*
 * Fetches the list of available Java runtimes from a web service. First it requests a product
 * ticket from an authentication service, sending the IDP access token along with the device
 * identifier and user name, and then it calls the runtime endpoint with that ticket and builds one
 * Jre entry for each element returned.
 */
package se.pelrabex.launcher.store;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.auth.AppsAuth;
import se.pelrabex.auth.DefaultEnvironment;
import se.pelrabex.auth.EndPoint;
import se.pelrabex.launcher.Environment;
import se.pelrabex.launcher.common.hash.FileHash;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;
import se.pelrabex.launcher.common.manifest.AppManifest;

public class CloudOrange {

    /**
     * Each array element must supply version, zipSize and zipHash, and the hash algorithm is
     * always SHA-256. The download URI is built from a different host than the API: version 17.0.2
     * gives <slas host>/runtimes/jdk-17.0.2.zip, the only URI for that runtime. An empty array
     * yields an empty list.
     */
    public List<AppManifest.Jre> getRuntimes() throws IOException {
        List<AppManifest.Jre> runtimes = new ArrayList<>();
        String ticket = getProductTicket();
        EndPoint ep = new EndPoint(Environment.getEnvironment().getCloudOrangeHost() + "/cloud-orange-web/ws/api/v1/");
        JsonArray runtimesJson = ep.get(JsonArray.class, "apps/runtime", ticket);
        for (int i = 0; i < runtimesJson.size(); i++) {
            JsonObject rj = runtimesJson.getJsonObject(i);
            String version = rj.getString("version");
            long zipFileSize = rj.getJsonNumber("zipSize").longValue();
            FileHash fileHash = new FileHash(new FileHashAlgorithm("SHA-256"), rj.getString("zipHash"));
            String uriStr = String.format("%s/runtimes/jdk-%s.zip", Environment.getEnvironment().getSlasHost(), version);
            // List.of gives an immutable one-element list.
            List<URI> zipFileURLs = List.of(createURI(uriStr));
            runtimes.add(new AppManifest.Jre(version, fileHash, zipFileSize, zipFileURLs));
        }
        return runtimes;
    }    
    
    private static URI createURI(String uriString) {
        try {
            return new URI(uriString);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Nothing is cached, so every call to getRuntimes makes a fresh ticket request before the
     * runtime request.
     */
    private String getProductTicket() throws IOException {
        DefaultEnvironment env = new DefaultEnvironment();
        Map<String, String> params = new HashMap<>();
        params.put("deviceName", env.getUniqueComputerIdentifier());
        params.put("userName", env.getUsername());
        String path = "users/me/products/co/1.0/ticket";
        return AppsAuth.getAS().get(JsonObject.class, path, AppsAuth.getIDPAccessToken(), params)
                .getString("ticket");
    }
}
