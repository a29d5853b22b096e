package com.bravara.dvblink_android;

import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.ServiceInfo;
import com.bravara.dvblink_common.ServiceInfoCollection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens for the UDP announcements of TV servers (ServiceInfo XML) on DISCOVERY_PORT and adds
 * each server to ServiceInfoCollection. start() while running and stop() while stopped do nothing;
 * a stopped listener can be started again.
 */
public class ServiceListenerThreadController {
	public static int DISCOVERY_PORT = 8101;

	private DatagramSocket socket_;

	public synchronized void start() {
		if (socket_ != null)
			return;
		try {
			socket_ = new DatagramSocket(null);
			socket_.setReuseAddress(true);
			socket_.bind(new InetSocketAddress(DISCOVERY_PORT));
			final DatagramSocket socket = socket_;
			Thread t = new Thread(new Runnable() {
				public void run() {
					byte[] buffer = new byte[65536];
					while (!socket.isClosed()) {
						try {
							DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
							socket.receive(packet);
							String xml = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
							ServiceInfo info = (ServiceInfo)Serializer.deserialize(xml, ServiceInfo.class);
							if (info != null)
								ServiceInfoCollection.Instance().add(info);
						} catch (IOException e) {
							// closed by stop()
						}
					}
				}
			}, "ServiceListener");
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			e.printStackTrace();
			stop();
		}
	}

	public synchronized void stop() {
		if (socket_ != null)
			socket_.close();
		socket_ = null;
	}
}
