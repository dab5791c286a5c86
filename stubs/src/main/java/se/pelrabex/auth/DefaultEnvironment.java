// Stand-in for the maker's sign-in library (se.pelrabex.auth), which cannot be had here.
package se.pelrabex.auth;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Names this computer and its user.
 */
public class DefaultEnvironment {

    /**
     * The host name, read from the environment or /etc/hostname, without a DNS lookup.
     */
    public String getUniqueComputerIdentifier() {
        for (String var : new String[]{"COMPUTERNAME", "HOSTNAME"}) {
            String name = System.getenv(var);
            if (name != null && !name.isBlank()) {
                return name.trim();
            }
        }
        try {
            return Files.readString(Paths.get("/etc/hostname")).trim();
        } catch (Exception ex) {
            return "unknown";
        }
    }

    public String getUsername() {
        return System.getProperty("user.name");
    }
}
