package utils;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Changes proxy settings for the whole JVM: the default Authenticator and the http/https proxy
 * system properties. Every connection opened afterwards in this process is affected.
 */
public class ConnectionUtils {

    /**
     * Authenticate for a given domain, user and password with that domain
     *
     * @param authDomain
     * @param authUser
     * @param authPassword
     */
    public void authenticationForProxy(String authDomain, String authUser, String authPassword) {

        if (!authDomain.equals("")) {
            // Set up a standard Authenticator with a username, domain \ username and password.
            // Needed for http & https proxies
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    if (authDomain == null || authDomain.equals("")) {
                        return new PasswordAuthentication(authUser, authPassword.toCharArray());
                    } else {
                        return new PasswordAuthentication(authDomain + "\\" + authUser, authPassword.toCharArray());
                    }

                }
            });

            // Set up system properties.
            // Needed for http proxies
            if (authDomain == null || authDomain.equals("")) {
                System.setProperty("http.proxyUser", authUser);
            } else {
                System.setProperty("http.proxyUser", authDomain + "\\" + authUser);
            }
            // http and https each read their own user and password properties, so both sets are
            // written with the same values.
            System.setProperty("http.proxyPassword", authPassword);

            // Set up system properties.
            // Needed for https proxies
            if (authDomain == null || authDomain.equals("")) {
                System.setProperty("https.proxyUser", authUser);
            } else {
                System.setProperty("https.proxyUser", authDomain + "\\" + authUser);
            }
            System.setProperty("https.proxyPassword", authPassword);

        } else {

            // Set up a standard Authenticator with a username and password.
            // Needed for http & https proxies
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(authUser, authPassword.toCharArray());

                }
            });

            // Set up system properties.
            // Needed for http proxies
            System.setProperty("http.proxyUser", authUser);
            System.setProperty("http.proxyPassword", (authPassword));

            // Set up system properties.
            // Needed for https proxies
            System.setProperty("https.proxyUser", authUser);
            System.setProperty("https.proxyPassword", (authPassword));
        }

    }

    /**
     * do proxy details based on system defaults.
     */
    public void doSystemProxy() {
        // Asks the JDK's default proxy selector to take proxy settings from the operating system.
        System.setProperty("java.net.useSystemProxies", "true");
    }

    /**
     * Set proxy details from a confiuration file.
     *
     * Will attempt using system defaults if the configuration file can't be found
     */
    public void doProxyDetailsFromConfig() {
        try {
            // The config location comes from PrivemexState. The file is decoded with the platform
            // default charset.
            BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(new File(PrivemexState.getProxyDetailsConfigLocation()))));
            String loadedText = buffer.lines().collect(Collectors.joining("\n"));
            buffer.close();

            // Set vars that might not be set from file
            boolean useProxy = false;
            String proxyLocation = "";
            String proxyPort = "";
            boolean useAuthProxy = false;
            String proxyDomain = "";
            String proxyUserName = "";
            String proxyPassword = "";

            // The file must hold a single JSON object. A parse failure throws an unchecked JSON
            // exception, so it is not handled by the IOException branches below.
            JsonObject js = Json.createReader(new StringReader(loadedText)).readObject();
            if (js.containsKey("useProxy")) {
                // Flags must be JSON strings. getString throws ClassCastException on a JSON
                // boolean such as true, as opposed to "true".
                String useProxyString = js.getString("useProxy");
                // The comparison ignores case, so "TRUE" enables the proxy. Any other string
                // leaves it off.
                if (useProxyString.equalsIgnoreCase("true")) {
                    LoggingUtilities.log(Level.INFO, this.getClass(), "using proxy");
                    useProxy = true;
                }
            } else {
                LoggingUtilities.log(Level.INFO, this.getClass(), "not using proxy");
            }

            if (js.containsKey("proxyLocation")) {
                proxyLocation = js.getString("proxyLocation");
                LoggingUtilities.log(Level.INFO, this.getClass(), "proxyLocation is: " + proxyLocation);
            }

            if (js.containsKey("proxyPort")) {
                proxyPort = js.getString("proxyPort");
                LoggingUtilities.log(Level.INFO, this.getClass(), "proxyPort is: " + proxyPort);
            }

            if (js.containsKey("useAuthProxy")) {
                String useAuthProxyString = js.getString("useAuthProxy");
                if (useAuthProxyString.equalsIgnoreCase("true")) {
                    useAuthProxy = true;
                    LoggingUtilities.log(Level.INFO, this.getClass(), "using auth proxy");
                }
            } else {
                LoggingUtilities.log(Level.INFO, this.getClass(), "not using auth proxy");
            }

            if (js.containsKey("proxyDomain")) {
                proxyDomain = js.getString("proxyDomain");
                LoggingUtilities.log(Level.INFO, this.getClass(), "proxyDomain: " + proxyDomain);
            }

            if (js.containsKey("proxyUserName")) {
                proxyUserName = js.getString("proxyUserName");
                LoggingUtilities.log(Level.INFO, this.getClass(), "proxyUserName: " + proxyUserName);
            }

            if (js.containsKey("proxyPassword")) {
                proxyPassword = js.getString("proxyPassword");
                // Only the fact that a password is present is logged, never its value.
                LoggingUtilities.log(Level.INFO, this.getClass(), "proxyPassword: [set]");
            }

            // Settings are applied only after the whole file has been read and parsed, so a bad
            // key leaves the earlier JVM settings untouched.
            doProxyFromConfig(useProxy, proxyLocation, proxyPort, useAuthProxy, proxyDomain, proxyUserName, proxyPassword);

        } catch (FileNotFoundException e) {
            LoggingUtilities.log(Level.INFO, this.getClass(), "failed to find proxy config");
            if (PrivemexState.useSystemProxies == true) {
                LoggingUtilities.log(Level.INFO, this.getClass(), "doing system default proxy config");
                ConnectionUtils conUtils = new ConnectionUtils();
                conUtils.doSystemProxy();
            }
        } catch (IOException e) {
            LoggingUtilities.log(Level.INFO, this.getClass(), "failed to load proxy config");
            if (PrivemexState.useSystemProxies == true) {
                LoggingUtilities.log(Level.INFO, this.getClass(), "doing system default proxy config");
                ConnectionUtils conUtils = new ConnectionUtils();
                conUtils.doSystemProxy();
            }
        }
    }

    /**
     * Set proxy from config file details
     *
     * @param useProxy
     * @param proxyLocation
     * @param proxyPort
     * @param useAuthProxy
     * @param proxyDomain
     * @param proxyUserName
     * @param proxyPassword
     */
    public void doProxyFromConfig(boolean useProxy, String proxyLocation, String proxyPort, boolean useAuthProxy, String proxyDomain, String proxyUserName, String proxyPassword) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "doing proxy config from file");
        if (useProxy == true) { // do we want to use a proxy?
            // The same host and port are used for both https and http traffic.
            System.setProperty("https.proxyHost", proxyLocation);
            System.setProperty("https.proxyPort", proxyPort);
            System.setProperty("http.proxyHost", proxyLocation);
            System.setProperty("http.proxyPort", proxyPort);

            // do we want to authenticate to the proxy?
            if (useAuthProxy == true) {

                // proxyDomain must not be null. An empty domain takes the else branch and sends
                // the bare username.
                if (!proxyDomain.equals("")) {
                    // Set up a standard Authenticator with a username, domain \ username and password.
                    // Needed for http & https proxies
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            if (proxyDomain == null || proxyDomain.equals("")) {
                                return new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray());
                            } else {
                                return new PasswordAuthentication(proxyDomain + "\\" + proxyUserName, proxyPassword.toCharArray());
                            }

                        }
                    });

                    // Set up system properties.
                    // Needed for http proxies
                    if (proxyDomain == null || proxyDomain.equals("")) {
                        System.setProperty("http.proxyUser", proxyUserName);
                    } else {
                        System.setProperty("http.proxyUser", proxyDomain + "\\" + proxyUserName);
                    }
                    System.setProperty("http.proxyPassword", proxyPassword);

                    // Set up system properties.
                    // Needed for https proxies
                    if (proxyDomain == null || proxyDomain.equals("")) {
                        System.setProperty("https.proxyUser", proxyUserName);
                    } else {
                        System.setProperty("https.proxyUser", proxyDomain + "\\" + proxyUserName);
                    }
                    System.setProperty("https.proxyPassword", proxyPassword);

                } else {

                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray());

                        }
                    });

                    // Set up system properties.
                    // Needed for http proxies
                    System.setProperty("http.proxyUser", proxyUserName);
                    System.setProperty("http.proxyPassword", (proxyPassword));

                    // Set up system properties.
                    // Needed for https proxies
                    System.setProperty("https.proxyUser", proxyUserName);
                    System.setProperty("https.proxyPassword", (proxyPassword));
                }

            }
        }
    }
}
