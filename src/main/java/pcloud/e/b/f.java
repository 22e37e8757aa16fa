package pcloud.e.b;

import com.msc.seclib.PeerInfo;

/**
 * Callback for incoming peer connections, registered with g.
 */
public interface f {

	/**
	 * Takes the connection newConnid from peer, whose connection type is connType. Returns 0 once
	 * it is taken, -1 when that failed, which makes the transport drop the connection.
	 */
	int a(PeerInfo peer, int newConnid, char connType);
}
