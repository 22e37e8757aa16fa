package pcloud.e.b;

/**
 * One peer connection: the app id, the remote peer id, and the conn id and conn type that the
 * transport gave it.
 */
public class b {
	private String appId;
	private String remote_peer_id;
	private int conn_id;
	private char conn_type;

	public b(String appId) {
		this.appId = appId;
	}

	public void setRemote_peer_id(String remote_peer_id) {
		this.remote_peer_id = remote_peer_id;
	}

	public int getConn_id() {
		return conn_id;
	}

	public void setConn_id(int conn_id) {
		this.conn_id = conn_id;
	}

	public char getConn_type() {
		return conn_type;
	}

	public void setConn_type(char conn_type) {
		this.conn_type = conn_type;
	}

	/**
	 * The remote peer id.
	 */
	public String a() {
		return remote_peer_id;
	}

	/**
	 * Drops the rest of this connection's unread data.
	 */
	public void c() {
		g.a().c(this);
	}
}
