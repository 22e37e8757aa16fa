/*
 * Stand-in for the seclib peer-to-peer library, which can't be had here: the remote peer of an
 * incoming connection, as SecLib reports it.
 */
package com.msc.seclib;

public final class PeerInfo {
	private final String group_id;
	private final String peer_id;

	public PeerInfo(String group_id, String peer_id) {
		this.group_id = group_id;
		this.peer_id = peer_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public String getPeer_id() {
		return peer_id;
	}
}
