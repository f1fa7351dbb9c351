package dortanix.jwutils.network;

import java.net.Socket;

/**
 Told by {@link JWSockets} whenever a socket connects or closes
 */
public interface JWSocketsListener {

    public void socketConnected(Socket sock);

    public void socketClosed(Socket sock);
}
