package com.alnoto.nemo.standin;

import java.io.IOException;

/**
 * Starts every stand-in server on the port its setting names (res/values/settings.xml and the
 * manifest's KAIGUAN_URL), for the start command.
 */
public class StandIns {

	public static void startAll() throws IOException {
		new NemoServer(18080).start();
		new UploadServer(18081).start();
		new CarrierServer(18082).start();
		new SwitchServer(18083).start();
	}
}
