// Stand-in TV server for tests and the README: its announcement for server discovery.
package standin.tvserver;

import com.bravara.dvblink_android.ServiceListenerThreadController;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.ServiceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends the server's ServiceInfo XML every 500 ms by UDP to 127.0.0.1 on
 * ServiceListenerThreadController.DISCOVERY_PORT (loopback only).
 */
class Announcer extends Thread {
	private final ServiceInfo info_ = new ServiceInfo();
	private volatile boolean closed_;

	Announcer(TvData data, int port) {
		super("tvserver announcer");
		setDaemon(true);
		info_.ServiceName = data.name;
		info_.ServiceId = data.id;
		info_.ServiceAdress = "127.0.0.1";
		info_.BaseStreamPort = port;
	}

	void close() {
		closed_ = true;
		interrupt();
	}

	@Override
	public void run() {
		byte[] payload = Serializer.serialize(info_).getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket(0, TvServer.LOOPBACK)) {
			while (!closed_) {
				try {
					socket.send(new DatagramPacket(payload, payload.length, TvServer.LOOPBACK,
						ServiceListenerThreadController.DISCOVERY_PORT));
				} catch (IOException e) {
					// nobody listening yet
				}
				Thread.sleep(500);
			}
		} catch (InterruptedException | IOException e) {
			// closed
		}
	}
}
