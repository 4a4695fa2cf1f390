/*
 * Checks host names by delegating to the JVM's default HTTPS verifier captured at class load,
 * rejecting every host when there is none or when that default is this class itself.
 */
package cn.talreren.protocol.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpClientAllowAllHostNameVerifier implements HostnameVerifier
{

    private static final HostnameVerifier PLATFORM_VERIFIER= HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof HttpClientAllowAllHostNameVerifier) {
            return false;
        }
        return PLATFORM_VERIFIER.verify(hostname, session);
    }

}
