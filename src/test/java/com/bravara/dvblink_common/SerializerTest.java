/*
 * Checks that Serializer writes settings, schedules, channel and favorite lists, share templates
 * and recordings to XML and reads them back with every field intact, and that it reads
 * hand-written server XML that uses snake-case element names. roundTrip passes the string from
 * serialize straight into deserialize with the object's own runtime class. The second test also
 * checks what deserialize returns for empty, null and unfinished input.
 */
package com.bravara.dvblink_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The XML that carries data between screens and from the server (plain JVM, no Android). */
public class SerializerTest {
	/**
	 * o must not be null because its runtime class picks the type to read back; the cast relies on
	 * deserialize returning an instance of that class, or null.
	 */
	static <T> T roundTrip(T o) {
		@SuppressWarnings("unchecked")
		T back = (T)Serializer.deserialize(Serializer.serialize(o), o.getClass());
		return back;
	}

	@Test
	public void intentExtrasComeBackWhole() {
		ServerSettings ss = new ServerSettings();
		ss.serverId = "id-1";
		ss.serverAddress = "127.0.0.1";
		ss.serverPort = 9270;
		ss.bitrate = 1024;
		ss.videoScaling = "1/3";
		ss.transcodingSupported = false;
		ServerSettings ss2 = roundTrip(ss);
		// The test never sets userName, so the expected "user" is the value a new ServerSettings
		// already holds, kept through the round trip.
		assertEquals("id-1 127.0.0.1 9270 1024 1/3 false user", ss2.serverId + " " + ss2.serverAddress + " " + ss2.serverPort + " "
				+ ss2.bitrate + " " + ss2.videoScaling + " " + ss2.transcodingSupported + " " + ss2.userName);

		ManualSchedule ms = new ManualSchedule();
		ms.ChannelID = "c1";
		// The angle brackets and ampersand must be escaped when written and restored when read, or
		// the title would not come back unchanged.
		ms.Title = "Night <news> & more";
		ms.StartTime = 1700000000L;
		ms.Duration = 3600;
		// 2 | 64 sets two day bits and equals 66, the mask the assertion expects back.
		ms.DayMask = 2 | 64;
		ManualSchedule ms2 = roundTrip(ms);
		assertEquals("c1|Night <news> & more|1700000000|3600|66", ms2.ChannelID + "|" + ms2.Title + "|" + ms2.StartTime + "|" + ms2.Duration + "|" + ms2.DayMask);

		ChannelsList channels = new ChannelsList();
		Channel ch = new Channel();
		ch.ID = "c1";
		ch.DVBLinkID = "d1";
		ch.Number = 5;
		ch.Subnumber = 2;
		channels.add(ch);
		// This channel keeps its defaults; the assertions below expect its Number to come back as
		// -1.
		channels.add(new Channel());
		ChannelsList channels2 = roundTrip(channels);
		assertEquals(2, channels2.size());
		assertEquals("c1 d1 5.2", channels2.get(0).ID + " " + channels2.get(0).DVBLinkID + " " + channels2.get(0).Number + "." + channels2.get(0).Subnumber);
		assertEquals(-1, channels2.get(1).Number);

		FavoritesList favorites = new FavoritesList();
		Favorite f = new Favorite();
		f.ID = "f1";
		f.channels.add("c1");
		favorites.add(f);
		Favorite f2 = roundTrip(favorites).get(0);
		assertTrue(f2.contains("c1"));
		assertFalse(f2.contains("c2"));

		ShareTemplateList templates = new ShareTemplateList();
		ShareTemplate t = new ShareTemplate();
		t.Text = "%program.name% on %channel.name%";
		templates.add(t);
		assertEquals("%program.name% on %channel.name%", roundTrip(templates).get(0).Text);

		RecordedTV tv = new RecordedTV();
		tv.ObjectID = "o1";
		// 5000000000 is beyond int range, so Size must travel through the XML as a long.
		tv.Size = 5000000000L;
		tv.VideoInfo.Title = "Film";
		tv.VideoInfo.StartTime = 1700000000L;
		tv.VideoInfo.IsMovie = true;
		RecordedTV tv2 = roundTrip(tv);
		assertEquals("o1 5000000000 Film 1700000000 true", tv2.ObjectID + " " + tv2.Size + " " + tv2.VideoInfo.Title + " " + tv2.VideoInfo.StartTime + " " + tv2.VideoInfo.IsMovie);

		Recording rec = new Recording();
		rec.RecordingID = "r1";
		rec.IsConflict = true;
		rec.Program = new Program();
		rec.Program.Title = "Match";
		rec.Program.IsSports = true;
		Recording rec2 = roundTrip(rec);
		assertEquals("r1 true Match true", rec2.RecordingID + " " + rec2.IsConflict + " " + rec2.Program.Title + " " + rec2.Program.IsSports);
	}

	@Test
	public void serverXmlReadsWithSnakeCaseNamesAndDefaults() {
		// The second target has no name element, and the reader must give it an empty name rather
		// than null.
		String xml = "<send_to_targets_respond><send_to_target><id>t1</id><name>Disk</name></send_to_target>"
				+ "<send_to_target><id>t2</id></send_to_target></send_to_targets_respond>";
		SendToTargetsRespond targets = (SendToTargetsRespond)Serializer.deserialize(xml, SendToTargetsRespond.class);
		assertEquals(2, targets.size());
		assertEquals("t1 Disk", targets.get(0).id + " " + targets.get(0).name);
		assertEquals("", targets.get(1).name);

		// A schedule with only a by_pattern part: isPatern must report it, and channelID() must
		// give "" because no channel is given.
		Schedule pattern = (Schedule)Serializer.deserialize("<schedule><schedule_id>s1</schedule_id><by_pattern><key_phrase>golf</key_phrase></by_pattern></schedule>", Schedule.class);
		assertTrue(pattern.isPatern());
		assertEquals("golf", pattern.ByPattern.KeyPhrase);
		assertEquals("", pattern.channelID());

		// Empty, null and truncated XML all give null rather than an exception, so callers must
		// check for null.
		assertNull(Serializer.deserialize("", SendToTargetsRespond.class));
		assertNull(Serializer.deserialize(null, SendToTargetsRespond.class));
		assertNull(Serializer.deserialize("<send_to_targets_respond><oops>", SendToTargetsRespond.class));
	}
}
