// Stand-in for the maker's UI and tools library (se.pelrabex.mt), which cannot be had here.
package se.pelrabex.mt.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Installs proxy settings as the JDK's http. and https. system properties.
 */
public class ProxySetup {

    private static volatile ProxySettings installed;

    /**
     * Runs first: lets Basic authentication answer a proxy when tunnelling HTTPS, which the JDK
     * turns off by default.
     */
    public static void initialize() {
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
    }

    public static void install(ProxySettings settings) {
        installed = settings;
        if (!settings.isProxyEnabled()) {
            return;
        }
        for (String scheme : new String[]{"http", "https"}) {
            set(scheme + ".proxyHost", settings.getProxyHost());
            set(scheme + ".proxyPort", settings.getProxyPort());
            set(scheme + ".proxyUser", settings.getProxyUser());
            set(scheme + ".proxyPassword", settings.getProxyPassword());
        }
        // The JDK reads http.nonProxyHosts for https too.
        set("http.nonProxyHosts", settings.getNonProxyHosts());
    }

    /**
     * Answers a proxy's request for authentication with the installed user and password.
     */
    public static void installAuthenticator() {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                ProxySettings settings = installed;
                if (getRequestorType() != RequestorType.PROXY || settings == null || !settings.isProxyEnabled()
                        || settings.getProxyUser() == null) {
                    return null;
                }
                String password = settings.getProxyPassword();
                return new PasswordAuthentication(settings.getProxyUser(), (password != null ? password : "").toCharArray());
            }
        });
    }

    private static void set(String key, String value) {
        if (value != null && !value.isBlank()) {
            System.setProperty(key, value);
        }
    }
}
