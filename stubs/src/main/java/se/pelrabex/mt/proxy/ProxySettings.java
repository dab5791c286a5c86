// Stand-in for the maker's UI and tools library (se.pelrabex.mt), which cannot be had here.
package se.pelrabex.mt.proxy;

public interface ProxySettings {

    boolean isProxyEnabled();

    String getProxyHost();

    String getProxyPort();

    String getProxyUser();

    String getProxyPassword();

    String getNonProxyHosts();
}
