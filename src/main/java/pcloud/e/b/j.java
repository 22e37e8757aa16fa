package pcloud.e.b;

import java.io.IOException;

/**
 * A peer connection that could not be made.
 */
public class j extends IOException {

	public j(String message) {
		super(message);
	}
}
