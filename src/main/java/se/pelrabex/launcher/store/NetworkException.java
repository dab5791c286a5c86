/*
 * Turns an IOException raised while reaching a URL into an exception that carries a localized
 * title, problem text and suggested solution, all read from the LauncherTranslations bundle.
 * createFrom picks the text set from the exception's type and fills the host, and where the
 * template takes it the port, into the problem text. Anything it does not recognise falls back to
 * a general text set that shows the shortened low-level message followed by the URL.
 */
package se.pelrabex.launcher.store;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

public class NetworkException extends Exception {
    /**
     * Loaded once when the class initializes, so a missing bundle fails then. A key missing from
     * it makes getString throw while the exception is being built.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("LauncherTranslations");

    /**
     * Given an exception that happened for a <i>known</i> <code>resource</code>, create a text
     * that can be displayed to the end user.
     */
    public static NetworkException createFrom(IOException ex, URL resource) {

        // Only a SocketException whose message contains "permission denied", in any case, gets the
        // firewall text. Any other SocketException falls through to the general text below.
        if (ex instanceof SocketException) {
            if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("permission denied")) {
                return new NetworkException(BUNDLE.getString("NetworkException.firewallBlocking.title"),
                        String.format(BUNDLE.getString("NetworkException.firewallBlocking.problem"), resource.getHost(), getPort(resource)),
                        BUNDLE.getString("NetworkException.firewallBlocking.solution"),
                        ex);
            }
        }
        else if (ex instanceof SocketTimeoutException) {
            return new NetworkException(BUNDLE.getString("NetworkException.timeout.title"),
                    String.format(BUNDLE.getString("NetworkException.timeout.problem"), resource.getHost(), getPort(resource)),
                    BUNDLE.getString("NetworkException.timeout.solution"),
                    ex);
        }
        else if (ex instanceof UnknownHostException) {
            return new NetworkException(BUNDLE.getString("NetworkException.unknownHost.title"),
                    String.format(BUNDLE.getString("NetworkException.unknownHost.problem"), resource.getHost()),
                    BUNDLE.getString("NetworkException.unknownHost.solution"),
                    ex);
        }

        // Keeps only the text before the first colon, so "Connection reset: by peer" becomes
        // "Connection reset". Because the test is idx > 0, a message that starts with a colon is
        // kept whole. A null message is printed as "null" by the concatenation below.
        String message = ex.getMessage();
        if (message != null) {
            int idx = message.indexOf(":");
            message = idx > 0 ? message.substring(0, idx) : message;
        }

        return new NetworkException(BUNDLE.getString("NetworkException.general.title"),
                message + " (" + resource + ")",
                BUNDLE.getString("NetworkException.general.solution"),
                ex);
    }

    /**
     * Returns the URL's explicit port, else the protocol's default port, as " port 80" for a plain
     * http URL. It returns an empty string when neither is known. The leading space lets the
     * problem template put the result straight after the host.
     */
    private static String getPort(URL resource) {
        int port = resource.getPort();
        if (port == -1) {
            port = resource.getDefaultPort();
        }

        return port != -1 ? String.format(" port %s", port) : "";
    }

    private final String solution;
    private final String problem;

    public NetworkException(String title, String problem, String solution, Throwable cause) {
        // The title becomes the exception message, so getMessage returns the title, not the
        // problem text.
        super(title, cause);
        this.problem = problem;
        this.solution = solution;
    }

    public String getProblem() {
        return problem;
    }

    public String getSolution() {
        return solution;
    }

}
