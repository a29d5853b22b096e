/*
 * Turns each command into one POST on its own daemon thread and reports the outcome to the
 * listener given at construction. A public method hands its request to send, which serializes it
 * on the caller's thread and starts the thread. post does the HTTP exchange and turns failures
 * into StatusCode values, and the thread then parses the XML into the answer class or wraps it. A
 * generation counter shared by Cancel and every pending thread decides whether a finished request
 * may still call back.
 */
package com.bravara.dvblink_common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Client of the TV server. Each call sends one HTTP POST to http://address:port/?command=Name with
 * the request's XML as body and the user name and password as HTTP Basic authorization. The
 * server answers with its status code in the X-Status-Code header and the result's XML as body.
 * Every call returns at once; exactly one callback (DataProcessing or ErrorProcessing) follows on
 * a background thread, unless Cancel() was called before the answer arrived.
 */
public class AdviserDataProvider {

	public static final String STATUS_HEADER = "X-Status-Code";
	/**
	 * Milliseconds allowed for opening the connection.
	 */
	static final int CONNECT_TIMEOUT = 5000;
	/**
	 * Milliseconds a single read of the answer may block; this does not limit the whole transfer.
	 */
	static final int READ_TIMEOUT = 30000;

	private final String url_;
	private final String authorization_;
	private final IDataProvider listener_;
	/**
	 * Volatile because Cancel changes it on the caller's thread while the request threads read it
	 * when they finish.
	 */
	private volatile int generation_ = 0;

	public AdviserDataProvider(ServerSettings settings, IDataProvider listener) throws Exception {
		// A null address is treated as empty, so both give the same IllegalArgumentException.
		String address = settings.serverAddress == null ? "" : settings.serverAddress.trim();
		if (address.isEmpty())
			throw new IllegalArgumentException("empty server address");
		// A colon outside brackets marks an IPv6 literal, which a URI needs in brackets; for
		// example, fe80::1 becomes [fe80::1]. An address that already starts with [ is kept as it
		// is.
		String host = address.contains(":") && !address.startsWith("[") ? "[" + address + "]" : address;
		URI uri = new URI("http", null, host, settings.serverPort, "/", null, null);
		// If the URI parser cannot use the host, getHost is null. Ports outside 1..65535 are
		// refused, so a stored url_ always names a host and a usable port.
		if (uri.getHost() == null || settings.serverPort <= 0 || settings.serverPort > 65535)
			throw new IllegalArgumentException("invalid server address: " + address);
		url_ = uri.toString();
		String credentials = settings.userName + ":" + settings.password;
		// Credentials are fixed at construction, so changed settings need a new provider.
		authorization_ = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		listener_ = listener;
	}

	/** Drops the answers of all requests sent so far. */
	public void Cancel() {
		// Each thread compares the value it captured in send with the current one. After this
		// increment, no request sent earlier can call back, while later requests report as usual.
		// The earlier requests still run to the end.
		generation_++;
	}

	public void GetVersion(ServerVersionRequest request) { send("GetVersion", request, ServerVersion.class); }
	public void GetStreamingCapabilities() { send("GetStreamingCapabilities", null, ServerCapabilities.class); }
	public void GetFavorites(FavoritesRequest request) { send("GetFavorites", request, FavoritesList.class); }
	public void GetChannels(ChannelsRequest request) { send("GetChannels", request, ChannelsList.class); }
	public void SearchEpg(EpgSearcher request) { send("SearchEpg", request, ChannelIdWithProgramsList.class); }
	public void GetRecordings(RecordingsRequest request) { send("GetRecordings", request, RecordingsList.class); }
	public void GetSchedules(SchedulesRequest request) { send("GetSchedules", request, SchedulesList.class); }
	public void AddSchedule(Schedule request) { send("AddSchedule", request, XmlCommandResponse.class); }
	public void UpdateSchedule(ScheduleUpdater request) { send("UpdateSchedule", request, XmlCommandResponse.class); }
	public void RemoveSchedule(ScheduleRemover request) { send("RemoveSchedule", request, XmlCommandResponse.class); }
	public void RemoveRecording(RecordingRemover request) { send("RemoveRecording", request, XmlCommandResponse.class); }
	public void GetRecordingSettings(RecordingSettingsRequest request) { send("GetRecordingSettings", request, RecordingSettingsResponse.class); }
	public void GetObjectAsXml(ObjectRequester request) { send("GetObjectAsXml", request, String.class); }
	public void RemoveObject(ObjectRemover request) { send("RemoveObject", request, XmlCommandResponse.class); }
	public void StopRecording(StopRecording request) { send("StopRecording", request, XmlCommandResponse.class); }
	public void GetStreamInfo(StreamInfoRequest request) { send("GetStreamInfo", request, StreamInfoList.class); }
	public void PlayChannel(RequestStream request) { send("PlayChannel", request, ResponseStream.class); }
	public void StopChannel(StopStream request) { send("StopChannel", request, XmlCommandResponse.class); }
	public void GetMappedChannels(MappedChannelsRequest request) { send("GetMappedChannels", request, MappedChannelsResponse.class); }
	public void GetProfiles(ProfilesRequest request) { send("GetProfiles", request, ProfilesResponse.class); }
	public void CreateProfile(ProfileCreator request) { send("CreateProfile", request, ProfileId.class); }
	public void RenameProfile(ProfileRename request) { send("RenameProfile", request, XmlCommandResponse.class); }
	public void RemoveProfile(ProfileDelete request) { send("RemoveProfile", request, XmlCommandResponse.class); }
	public void RateProgram(RateProgram request) { send("RateProgram", request, XmlCommandResponse.class); }
	public void Recommend(RecommendByProfiles request) { send("RecommendByProfiles", request, RecommendationsList.class); }
	public void Recommend(RecommendLikeThis request) { send("RecommendLikeThis", request, RecommendationsList.class); }
	public void GetShareTemplates() { send("GetShareTemplates", null, XmlCommandResponse.class); }
	public void SendToGetTargets(SendToTargetsRequest request) { send("SendToGetTargets", request, XmlCommandResponse.class); }
	public void SendToGetItems(SendToItemsRequest request) { send("SendToGetItems", request, XmlCommandResponse.class); }
	public void SendToAddItem(SendToAddRequest request) { send("SendToAddItem", request, XmlCommandResponse.class); }
	public void SendToCancelItem(SendToCancelRequest request) { send("SendToCancelItem", request, XmlCommandResponse.class); }

	/**
	 * answer_class String: the raw XML; XmlCommandResponse: the answer's XML (possibly empty) as
	 * Params, also for commands whose callers only need to know that they succeeded.
	 */
	private void send(final String command, final Object request, final Class<?> answer_class) {
		// Captured before the thread starts, so a Cancel made after this call drops this answer.
		final int generation = generation_;
		// Commands without a request post an empty body.
		final String body = request == null ? "" : Serializer.serialize(request);
		Thread t = new Thread(new Runnable() {
			public void run() {
				Object result = null;
				StatusCode error = null;
				try {
					String xml = post(command, body);
					if (answer_class == String.class) {
						result = xml;
					} else if (answer_class == XmlCommandResponse.class) {
						XmlCommandResponse r = new XmlCommandResponse();
						r.Params = xml;
						result = r;
					} else {
						result = Serializer.deserialize(xml, answer_class);
						// A null from the parser is reported as STATUS_INVALID_ANSWER, not passed
						// on as a result.
						if (result == null)
							error = StatusCode.STATUS_INVALID_ANSWER;
					}
				} catch (StatusException e) {
					// Status failures keep their StatusCode. Transport failures, including
					// timeouts, become STATUS_CONNECTION_ERROR, and any other exception becomes
					// STATUS_INVALID_ANSWER.
					error = e.status;
				} catch (IOException e) {
					error = StatusCode.STATUS_CONNECTION_ERROR;
				} catch (Exception e) {
					error = StatusCode.STATUS_INVALID_ANSWER;
				}
				// Checked after the exchange, so a Cancel during the request suppresses both
				// callbacks.
				if (generation != generation_)
					return;
				// Exactly one callback runs, on this background thread; a listener that touches
				// views must switch to the UI thread itself.
				if (error == null)
					listener_.DataProcessing(command, result);
				else
					listener_.ErrorProcessing(command, error);
			}
		}, "AdviserDataProvider " + command);
		// A daemon thread, so a pending request does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private String post(String command, String body) throws IOException, StatusException {
		// The command name is URL-encoded into the query. A new connection is made for each call
		// and released in finally.
		HttpURLConnection c = (HttpURLConnection)new URL(url_ + "?command=" + URLEncoder.encode(command, "UTF-8")).openConnection();
		try {
			c.setConnectTimeout(CONNECT_TIMEOUT);
			c.setReadTimeout(READ_TIMEOUT);
			c.setUseCaches(false);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Authorization", authorization_);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			// Fixed-length mode sends the body with a known Content-Length instead of buffering
			// it; an empty body gives length 0.
			c.setFixedLengthStreamingMode(data.length);
			try (OutputStream os = c.getOutputStream()) {
				os.write(data);
			}
			int http = c.getResponseCode();
			// A 401 is reported as STATUS_UNAUTHORISED even when the status header is absent.
			if (http == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new StatusException(StatusCode.STATUS_UNAUTHORISED);
			String status = c.getHeaderField(STATUS_HEADER);
			// Any HTTP code other than 200, or a 200 without the status header, counts as an
			// invalid answer.
			if (http != HttpURLConnection.HTTP_OK || status == null)
				throw new StatusException(StatusCode.STATUS_INVALID_ANSWER);
			String xml = read(c.getInputStream());
			int code;
			try {
				// Surrounding spaces are trimmed, so " 5 " parses as 5, while a header of "ok"
				// becomes STATUS_INVALID_ANSWER.
				code = Integer.parseInt(status.trim());
			} catch (NumberFormatException e) {
				throw new StatusException(StatusCode.STATUS_INVALID_ANSWER);
			}
			// Any code other than STATUS_OK's is mapped by fromCode and thrown, so callers receive
			// XML only for successful commands.
			if (code != StatusCode.STATUS_OK.getCode())
				throw new StatusException(StatusCode.fromCode(code));
			return xml;
		} finally {
			// Runs on every path, including after the exceptions thrown above.
			c.disconnect();
		}
	}

	private static String read(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// The loop ends when read returns -1 at end of stream. Bytes are collected before
			// decoding, so a UTF-8 character split across 8192-byte chunks still decodes
			// correctly.
			for (int n; (n = is.read(buf)) > 0; )
				bos.write(buf, 0, n);
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Closes the stream even when reading fails.
			is.close();
		}
	}

	/**
	 * Carries a StatusCode from post to the catch in send, keeping server and protocol failures
	 * apart from transport IOExceptions.
	 */
	private static class StatusException extends Exception {
		final StatusCode status;
		StatusException(StatusCode s) { status = s; }
	}
}
