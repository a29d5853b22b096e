// Stand-in TV server for tests and the README: its in-memory state and the commands it answers.
package standin.tvserver;

import com.bravara.dvblink_common.*;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.tvserver.TvData.Ch;
import standin.tvserver.TvData.Prog;

/**
 * Commands of the protocol, worked on the state loaded from the data file. Time moves on with the
 * clock: before each command, timers whose program has begun become recorded-TV items in
 * progress, finished at their end, and once-only schedules that are done go away.
 */
class TvState {
	static final String RECORDED_TV_SOURCE = "8F94B459-EFC0-4D91-9B29-EC3D72E92677";
	static final String ROOT_RECORDED = "rtv";
	static final String GROUP_ALL = ROOT_RECORDED + "E44367A7-6293-4492-8C07-0E551195B99F";
	static final String GROUP_DATES = ROOT_RECORDED + "F6F08949-2A07-4074-9E9D-423D877270BB";
	static final String GROUP_SERIES = ROOT_RECORDED + "0E03FEB8-BD8F-46e7-B3EF-34F6890FB458";
	static final String GROUP_GENRES = ROOT_RECORDED + "CE482DD8-BC5E-47c3-9072-2554B968F27C";
	static final String[] GENRE_TITLES = {"News", "Kids", "Movie", "Sports", "Special"};

	static class Failure extends Exception {
		final int code;
		Failure(StatusCode s) { super(s.name()); code = s.getCode(); }
	}

	/** A planned recording of a program by a schedule. */
	static class Timer {
		Schedule schedule;
		Prog prog;
		String key;
		boolean conflict;
	}

	/** A recorded-TV item; state 0 while recording, 1 when done. */
	static class Item {
		String id, scheduleId, timerKey;
		Prog prog;
		long start;
		int duration, state;
	}

	static class SendToJob {
		String id, objectId, target, description;
		long created, completed;
		int status = -1; // final status once it is canceled or failed
	}

	final TvData data;
	final File dir;
	final ZoneId zone = ZoneId.systemDefault();
	int next_id = 1;
	final List<Schedule> schedules = new ArrayList<Schedule>();
	List<Timer> timers = new ArrayList<Timer>();
	final Set<String> cancelled = new HashSet<String>(), started = new HashSet<String>();
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final Map<Long, String[]> streams = new HashMap<Long, String[]>(); // handle: client id, channel
	final List<SendToJob> jobs = new ArrayList<SendToJob>();
	final boolean time_shift = !"false".equals(System.getProperty("tvserver.timeshift")); // the capability

	TvState(TvData data, File dir) {
		this.data = data;
		this.dir = dir;
		for (Prog p : data.recorded) {
			Item i = newItem(p, p.start, null, null);
			i.state = 1;
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	synchronized String command(String command, String body, String host, int port) throws Failure {
		tick(now());
		String base = "http://" + host + ":" + port;
		Object answer;
		switch (command == null ? "" : command) {
		case "GetVersion": {
			ServerVersion v = new ServerVersion();
			v.Version = data.version;
			v.Build = data.build;
			answer = v;
			break;
		}
		case "GetStreamingCapabilities": {
			ServerCapabilities c = new ServerCapabilities();
			c.SupportsPlaybackHls = c.SupportsHls = c.SupportsSocial = true;
			c.SupportsTimeShift = time_shift;
			answer = c;
			break;
		}
		case "GetChannels": {
			ChannelsList l = new ChannelsList();
			for (Ch ch : data.channels.values()) {
				Channel c = new Channel();
				c.ID = ch.id;
				c.DVBLinkID = ch.dvblinkId;
				c.Name = ch.name;
				c.Number = ch.number;
				c.Subnumber = ch.subnumber;
				c.ChannelLogo = base + "/images/" + ch.logo;
				l.add(c);
			}
			answer = l;
			break;
		}
		case "GetFavorites": {
			FavoritesList l = new FavoritesList();
			for (String[] f : data.favorites) {
				Favorite fav = new Favorite();
				fav.ID = f[0];
				fav.Name = f[1];
				for (String id : f[2].split(","))
					fav.channels.add(id.trim());
				l.add(fav);
			}
			answer = l;
			break;
		}
		case "SearchEpg":
			answer = searchEpg(read(body, EpgSearcher.class), base);
			break;
		case "GetShareTemplates": {
			GetShareTemplatesResponse r = new GetShareTemplatesResponse();
			for (String[] t : data.templates) {
				ShareTemplate s = new ShareTemplate();
				s.ID = t[0];
				s.Name = t[1];
				s.Text = t[2];
				r.Templates.add(s);
			}
			answer = r;
			break;
		}
		case "GetStreamInfo": {
			StreamInfoRequest r = read(body, StreamInfoRequest.class);
			StreamInfoList l = new StreamInfoList();
			for (String id : r.ChannelIDs.list()) {
				StreamInfo s = new StreamInfo();
				s.Url = base(r.ServerAddress, base, port) + "/stream?channel=" + encode(channelByDvblinkId(id).dvblinkId);
				l.add(s);
			}
			answer = l;
			break;
		}
		case "PlayChannel": {
			RequestStream r = read(body, RequestStream.class);
			if (!time_shift && r.StreamType.endsWith("timeshift"))
				throw new Failure(StatusCode.STATUS_NOT_IMPLEMENTED);
			Ch ch = channelByDvblinkId(r.DVBLinkChannelID);
			long handle = next_id++;
			streams.put(handle, new String[] {r.ClientID, ch.dvblinkId});
			ResponseStream s = new ResponseStream();
			s.ChannelHandle = handle;
			s.Url = base(r.ServerAddress, base, port) + "/stream?handle=" + handle + "&channel=" + encode(ch.dvblinkId);
			answer = s;
			break;
		}
		case "StopChannel": {
			StopStream r = read(body, StopStream.class);
			if (r.ChannelHandle != -1) {
				// a handle that no longer plays: done, with nothing to stop
				streams.remove(r.ChannelHandle);
			} else {
				for (Iterator<String[]> it = streams.values().iterator(); it.hasNext(); )
					if (it.next()[0].equals(r.ClientID))
						it.remove();
			}
			answer = null;
			break;
		}
		case "GetRecordings": {
			RecordingsList l = new RecordingsList();
			for (Timer t : timers) {
				Recording r = new Recording();
				r.RecordingID = t.key;
				r.ScheduleID = t.schedule.ScheduleID;
				r.ChannelID = t.prog.ch.id;
				r.IsConflict = t.conflict;
				r.Program = program(t.prog, base);
				l.add(r);
			}
			answer = l;
			break;
		}
		case "GetSchedules": {
			SchedulesList l = new SchedulesList();
			for (Schedule s : schedules)
				l.add(s);
			answer = l;
			break;
		}
		case "AddSchedule":
			addSchedule(read(body, Schedule.class), base);
			answer = null;
			break;
		case "UpdateSchedule": {
			ScheduleUpdater u = read(body, ScheduleUpdater.class);
			Schedule s = schedule(u.ScheduleID);
			s.ByEpg.NewOnly = u.NewOnly;
			s.ByEpg.RecordSeriesAnytime = u.RecordSeriesAnytime;
			s.ByEpg.RecordingsToKeep = s.Manual.RecordingsToKeep = s.ByPattern.RecordingsToKeep = u.RecordingsToKeep;
			s.Targets = null;
			if (u.Targets != null && u.Targets.size() > 0) {
				s.Targets = new SendToTargetIDs();
				s.Targets.list().addAll(u.Targets.list());
			}
			answer = null;
			break;
		}
		case "RemoveSchedule":
			schedules.remove(schedule(read(body, ScheduleRemover.class).ScheduleID));
			answer = null;
			break;
		case "RemoveRecording": {
			String id = read(body, RecordingRemover.class).RecordingID;
			Timer t = timer(id);
			cancelled.add(t.key);
			for (Item i : items.values())
				if (t.key.equals(i.timerKey) && i.state == 0)
					finish(i, now());
			answer = null;
			break;
		}
		case "GetRecordingSettings": {
			RecordingSettingsResponse r = new RecordingSettingsResponse();
			long used = 0;
			for (Item i : items.values())
				used += size(i) / 1024;
			r.TotalSpace = data.totalSpaceKb;
			r.AvailSpace = Math.max(0, data.totalSpaceKb - used);
			answer = r;
			break;
		}
		case "GetObjectAsXml": {
			ObjectRequester r = read(body, ObjectRequester.class);
			answer = object(r.ObjectID, base(r.ServerAddress, base, port));
			break;
		}
		case "RemoveObject": {
			Item i = item(read(body, ObjectRemover.class).ObjectID);
			items.remove(i.id);
			for (SendToJob j : jobs)
				if (j.objectId.equals(i.id) && status(j) < 4) {
					j.status = 5;
					j.completed = now();
				}
			answer = null;
			break;
		}
		case "StopRecording": {
			Item i = item(read(body, StopRecording.class).ObjectID);
			if (i.state != 0)
				throw new Failure(StatusCode.STATUS_INVALID_PARAM);
			if (i.timerKey != null)
				cancelled.add(i.timerKey);
			finish(i, now());
			answer = null;
			break;
		}
		case "GetMappedChannels": {
			MappedChannelsResponse l = new MappedChannelsResponse();
			for (TvData.Provider pr : data.providers) {
				MappedChannelList m = new MappedChannelList();
				m.ProviderId = pr.id;
				for (Ch ch : pr.mapped) {
					MappedChannel c = new MappedChannel();
					c.DVBLinkID = ch.dvblinkId;
					m.add(c);
				}
				l.add(m);
			}
			answer = l;
			break;
		}
		case "GetProfiles": {
			ProfilesResponse l = new ProfilesResponse();
			for (TvData.Provider pr : data.providers) {
				ProviderProfilesList m = new ProviderProfilesList();
				m.ProviderId = pr.id;
				for (TvData.Profile f : pr.profiles) {
					Profile p = new Profile();
					p.ProfileId = f.id;
					p.ProfileName = f.name;
					m.add(p);
				}
				l.add(m);
			}
			answer = l;
			break;
		}
		case "CreateProfile": {
			ProfileCreator r = read(body, ProfileCreator.class);
			Ch ch = channelByDvblinkId(r.DVBLinkID);
			TvData.Provider provider = null;
			for (TvData.Provider pr : data.providers)
				if (provider == null && pr.mapped.contains(ch))
					provider = pr;
			if (provider == null || r.Name.trim().isEmpty())
				throw new Failure(StatusCode.STATUS_INVALID_PARAM);
			TvData.Profile f = new TvData.Profile();
			f.id = "profile" + next_id++;
			f.name = r.Name;
			f.ratings.put(at(ch, r.StartTime), 1f);
			provider.profiles.add(f);
			ProfileId id = new ProfileId();
			id.ProfileId = f.id;
			answer = id;
			break;
		}
		case "RenameProfile": {
			ProfileRename r = read(body, ProfileRename.class);
			profile(r.ProfileId).name = r.ProfileName;
			answer = null;
			break;
		}
		case "RemoveProfile": {
			TvData.Profile f = profile(read(body, ProfileDelete.class).ProfileId);
			for (TvData.Provider pr : data.providers)
				pr.profiles.remove(f);
			answer = null;
			break;
		}
		case "RateProgram": {
			RateProgram r = read(body, RateProgram.class);
			TvData.Profile f = profile(r.ProfileId);
			Prog p = at(channelByDvblinkId(r.DVBLinkChannelId), r.StartTime);
			if (r.Rating == 0)
				f.ratings.remove(p);
			else
				f.ratings.put(p, r.Rating);
			answer = null;
			break;
		}
		case "RecommendByProfiles": {
			RecommendByProfiles r = read(body, RecommendByProfiles.class);
			Map<Prog, Float> ratings = new LinkedHashMap<Prog, Float>();
			Set<Ch> mapped = new HashSet<Ch>();
			for (String id : r.Profiles.list()) {
				ratings.putAll(profile(id).ratings);
				for (TvData.Provider pr : data.providers)
					for (TvData.Profile f : pr.profiles)
						if (f.id.equals(id))
							mapped.addAll(pr.mapped);
			}
			answer = recommend(ratings, ratings, mapped, r.StartTime, r.EndTime);
			break;
		}
		case "RecommendLikeThis": {
			RecommendLikeThis r = read(body, RecommendLikeThis.class);
			Map<Prog, Float> seed = new HashMap<Prog, Float>();
			seed.put(at(channelByDvblinkId(r.DVBLinkChannelId), r.StartTime), 1f);
			Set<Ch> mapped = new HashSet<Ch>();
			for (TvData.Provider pr : data.providers)
				mapped.addAll(pr.mapped);
			answer = recommend(seed, new HashMap<Prog, Float>(), mapped, r.RecommendetionsFrom, r.RecommendetionsTo);
			break;
		}
		case "SendToGetTargets": {
			SendToTargetsRespond l = new SendToTargetsRespond();
			for (String[] t : data.targets) {
				SendToTarget s = new SendToTarget();
				s.id = t[0];
				s.name = t[1];
				l.add(s);
			}
			answer = l;
			break;
		}
		case "SendToAddItem": {
			SendToAddRequest r = read(body, SendToAddRequest.class);
			for (SendToAddItem a : r.list())
				if (!target(a.target))
					throw new Failure(StatusCode.STATUS_INVALID_PARAM);
			for (SendToAddItem a : r.list())
				item(a.objectId);
			for (SendToAddItem a : r.list())
				addJob(item(a.objectId), a.target);
			answer = null;
			break;
		}
		case "SendToGetItems": {
			int type = read(body, SendToItemsRequest.class).Type;
			SendToItemsRespond l = new SendToItemsRespond();
			for (SendToJob j : jobs) {
				int status = status(j);
				if (type == 1 ? status < 4 : status >= 4) {
					SendToItem i = new SendToItem();
					i.itemId = j.id;
					i.description = j.description;
					i.target = j.target;
					i.created = j.created;
					i.completed = status < 4 ? 0 : j.status >= 0 ? j.completed : j.created + 4L * data.sendToStep;
					i.status = status;
					l.add(i);
				}
			}
			answer = l;
			break;
		}
		case "SendToCancelItem": {
			String id = read(body, SendToCancelRequest.class).itemId;
			SendToJob job = null;
			for (SendToJob j : jobs)
				if (j.id.equals(id) && status(j) < 4)
					job = j;
			if (job == null)
				throw new Failure(StatusCode.STATUS_INVALID_PARAM);
			job.status = 6;
			job.completed = now();
			answer = null;
			break;
		}
		default:
			throw new Failure(StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		tick(now());
		return answer == null ? "" : answer instanceof String ? (String)answer : Serializer.serialize(answer);
	}

	// ---- time

	/**
	 * Timers are made anew from the schedules; begun ones become items, ended items finish, and
	 * once-only schedules without a program left to record go.
	 */
	void tick(long now) {
		timers = timers(now);
		for (Timer t : timers)
			if (t.prog.start <= now && started.add(t.key)) {
				newItem(t.prog, now, t.schedule.ScheduleID, t.key);
				keep(t.schedule);
			}
		for (Item i : items.values())
			if (i.state == 0 && i.start + i.duration <= now)
				finish(i, i.start + i.duration);
		for (Iterator<Schedule> it = schedules.iterator(); it.hasNext(); ) {
			Schedule s = it.next();
			boolean done = s.isEpg() ? !s.ByEpg.IsRepeat : s.isManual() && s.Manual.DayMask == 0;
			if (done)
				for (Prog p : matches(s, now))
					done &= cancelled.contains(s.ScheduleID + "/" + p.id);
			if (done)
				it.remove();
		}
	}

	List<Timer> timers(long now) {
		List<Timer> l = new ArrayList<Timer>();
		Set<String> taken = new HashSet<String>();
		for (Schedule s : schedules)
			for (Prog p : matches(s, now)) {
				String key = s.ScheduleID + "/" + p.id;
				if (!cancelled.contains(key) && taken.add(p.id)) {
					Timer t = new Timer();
					t.schedule = s;
					t.prog = p;
					t.key = key;
					l.add(t);
				}
			}
		for (Timer a : l)
			for (Timer b : l)
				if (a != b && a.prog.start < b.prog.end() && b.prog.start < a.prog.end())
					a.conflict = true;
		return l;
	}

	/** The programs a schedule records that have not ended by now. */
	List<Prog> matches(Schedule s, long now) {
		List<Prog> l = new ArrayList<Prog>();
		if (s.isEpg()) {
			Ch ch = data.channels.get(s.ByEpg.ChannelID);
			Prog first = lookup(ch, s.ByEpg.ProgramID);
			LocalTime time = time(first.start);
			for (Prog p : ch.programs)
				if (p == first || s.ByEpg.IsRepeat && p.start > first.start && p.title.equals(first.title)
					&& !(s.ByEpg.NewOnly && p.repeat) && (s.ByEpg.RecordSeriesAnytime || time(p.start).equals(time)))
					if (p.end() > now)
						l.add(p);
		} else if (s.isManual()) {
			ManualSchedule m = s.Manual;
			Ch ch = data.channels.get(m.ChannelID);
			ZonedDateTime first = Instant.ofEpochSecond(m.StartTime).atZone(zone);
			long horizon = ch.programs.get(ch.programs.size() - 1).end();
			for (ZonedDateTime d = first; d.toEpochSecond() < horizon; d = d.plusDays(1)) {
				int bit = 1 << (d.getDayOfWeek().getValue() % 7); // Sunday 1 ... Saturday 64
				if (m.DayMask == 0 || (m.DayMask & bit) != 0) {
					Prog p = new Prog();
					p.ch = ch;
					p.start = d.toEpochSecond();
					p.duration = m.Duration;
					p.id = "manual-" + s.ScheduleID + "-" + p.start;
					p.title = m.Title;
					if (p.end() > now)
						l.add(p);
				}
				if (m.DayMask == 0)
					break;
			}
		} else {
			ByPatternSchedule b = s.ByPattern;
			for (Ch ch : data.channels.values())
				if (b.ChannelID.isEmpty() || b.ChannelID.equals(ch.id))
					for (Prog p : ch.programs)
						if (p.end() > now && matches(p, b.KeyPhrase, b.GenreMask))
							l.add(p);
		}
		return l;
	}

	LocalTime time(long utc) {
		return Instant.ofEpochSecond(utc).atZone(zone).toLocalTime();
	}

	/** An item recording p from "from" (its start at the latest) to its end. */
	Item newItem(Prog p, long from, String scheduleId, String timerKey) {
		Item i = new Item();
		i.id = ROOT_RECORDED + "/item" + next_id++;
		i.prog = p;
		i.start = Math.max(p.start, from);
		i.duration = (int)(p.end() - i.start);
		i.scheduleId = scheduleId;
		i.timerKey = timerKey;
		items.put(i.id, i);
		return i;
	}

	/** Ends a recording at "end"; the schedule's send-to targets then get it. */
	void finish(Item i, long end) {
		i.state = 1;
		i.duration = (int)Math.max(0, Math.min(i.duration, end - i.start));
		for (Schedule s : schedules)
			if (s.ScheduleID.equals(i.scheduleId) && s.Targets != null)
				for (String target : s.Targets.list())
					addJob(i, target);
	}

	/** Removes the oldest items of a schedule beyond its number of recordings to keep. */
	void keep(Schedule s) {
		int index = s.recordingsToKeep();
		if (index == 0)
			return;
		int keep = index >= 8 ? 10 : index;
		List<Item> mine = new ArrayList<Item>();
		for (Item i : items.values())
			if (s.ScheduleID.equals(i.scheduleId))
				mine.add(i);
		for (int n = 0; n < mine.size() - keep; n++)
			items.remove(mine.get(n).id);
	}

	long size(Item i) {
		long seconds = i.state == 0 ? Math.max(0, now() - i.start) : i.duration;
		return seconds * data.bytesPerSecond;
	}

	// ---- EPG

	ChannelIdWithProgramsList searchEpg(EpgSearcher r, String base) throws Failure {
		ChannelIdWithProgramsList l = new ChannelIdWithProgramsList();
		List<Ch> chs = new ArrayList<Ch>();
		for (String id : r.ChannelIDs.list())
			if (data.channels.containsKey(id))
				chs.add(data.channels.get(id));
		if (r.ChannelIDs.size() == 0)
			chs.addAll(data.channels.values());
		boolean text = !r.Keywords.trim().isEmpty() || r.GenreMask != 0;
		if (!r.ProgramID.isEmpty()) {
			if (chs.isEmpty())
				throw new Failure(StatusCode.STATUS_INVALID_PARAM);
			ChannelIdWithPrograms c = new ChannelIdWithPrograms();
			c.ChannelId = chs.get(0).id;
			Prog p = lookup(chs.get(0), r.ProgramID);
			if (p != null)
				c.Programs.add(program(p, base));
			l.add(c);
			return l;
		}
		long now = now();
		for (Ch ch : chs) {
			ChannelIdWithPrograms c = new ChannelIdWithPrograms();
			c.ChannelId = ch.id;
			for (Prog p : ch.programs) {
				if (r.StartTime != -1 && p.end() <= r.StartTime || r.EndTime != -1 && p.start >= r.EndTime)
					continue;
				if (text && (r.StartTime == -1 && p.end() <= now || !matches(p, r.Keywords, r.GenreMask)))
					continue;
				c.Programs.add(program(p, base));
			}
			if (!text || c.Programs.size() > 0)
				l.add(c);
		}
		return l;
	}

	/** Every word of keywords is in the program's texts, and a genre of mask (0: any) is its. */
	static boolean matches(Prog p, String keywords, long mask) {
		if (mask != 0 && (p.genres & mask) == 0)
			return false;
		String text = (p.title + " " + p.subname + " " + p.keywords + " " + p.desc + " " + p.actors).toLowerCase(Locale.ROOT);
		for (String word : keywords.toLowerCase(Locale.ROOT).trim().split("\\s+"))
			if (!text.contains(word))
				return false;
		return true;
	}

	Program program(Prog p, String base) {
		Program g = new Program();
		g.ID = p.id;
		g.Title = p.title;
		g.Subname = p.subname.isEmpty() ? null : p.subname;
		g.ShortDesc = p.desc;
		g.Keywords = p.keywords;
		g.Actors = p.actors;
		g.Guests = p.guests;
		g.Directors = p.directors;
		g.Producers = p.producers;
		g.Writers = p.writers;
		g.StartTime = p.start;
		g.Duration = p.duration;
		g.Year = p.year;
		g.SeasonNum = p.season;
		g.EpisodeNum = p.episode;
		g.StarsNum = p.stars;
		g.StarsMaxNum = p.stars > 0 ? 5 : 0;
		g.IsHdtv = p.hd;
		g.IsRepeat = p.repeat;
		g.IsPremiere = p.premiere;
		g.IsSeries = p.series;
		g.IsNews = (p.genres & TvData.NEWS) != 0;
		g.IsKids = (p.genres & TvData.KIDS) != 0;
		g.IsMovie = (p.genres & TvData.MOVIE) != 0;
		g.IsSports = (p.genres & TvData.SPORTS) != 0;
		g.IsSpecial = (p.genres & TvData.SPECIAL) != 0;
		g.Image = base + "/images/program_" + p.image() + ".png";
		for (Timer t : timers)
			if (t.prog.id.equals(p.id)) {
				g.IsRecord = true;
				g.IsRepeatRecord = t.schedule.isPatern() || t.schedule.isEpg() && t.schedule.ByEpg.IsRepeat
					|| t.schedule.isManual() && t.schedule.Manual.DayMask != 0;
			}
		return g;
	}

	Prog find(Ch ch, String programId) throws Failure {
		Prog p = lookup(ch, programId);
		if (p == null)
			throw new Failure(StatusCode.STATUS_INVALID_PARAM);
		return p;
	}

	static Prog lookup(Ch ch, String programId) {
		if (ch != null)
			for (Prog p : ch.programs)
				if (p.id.equals(programId))
					return p;
		return null;
	}

	Ch channelByDvblinkId(String id) throws Failure {
		for (Ch ch : data.channels.values())
			if (ch.dvblinkId.equals(id))
				return ch;
		throw new Failure(StatusCode.STATUS_INVALID_PARAM);
	}

	// ---- schedules

	void addSchedule(Schedule s, String base) throws Failure {
		if (s.isEpg()) {
			Prog p = find(data.channels.get(s.ByEpg.ChannelID), s.ByEpg.ProgramID);
			s.ByEpg.Program = program(p, base);
		} else if (s.isManual()) {
			if (!data.channels.containsKey(s.Manual.ChannelID) || s.Manual.Duration <= 0)
				throw new Failure(StatusCode.STATUS_INVALID_PARAM);
		} else if (s.ByPattern.KeyPhrase.trim().isEmpty() && s.ByPattern.GenreMask == 0) {
			throw new Failure(StatusCode.STATUS_INVALID_PARAM);
		}
		s.ScheduleID = "schedule" + next_id++;
		schedules.add(s);
	}

	Schedule schedule(String id) throws Failure {
		for (Schedule s : schedules)
			if (s.ScheduleID.equals(id))
				return s;
		throw new Failure(StatusCode.STATUS_INVALID_PARAM);
	}

	Timer timer(String id) throws Failure {
		for (Timer t : timers)
			if (t.key.equals(id))
				return t;
		throw new Failure(StatusCode.STATUS_INVALID_PARAM);
	}

	// ---- recorded TV

	Item item(String id) throws Failure {
		Item i = items.get(id);
		if (i == null)
			throw new Failure(StatusCode.STATUS_INVALID_PARAM);
		return i;
	}

	/** The XML of the children of a recorded-TV object. */
	String object(String id, String base) throws Failure {
		RecordedTVContainer r = new RecordedTVContainer();
		List<Item> all = new ArrayList<Item>(items.values());
		all.sort((a, b) -> Long.compare(b.start, a.start));
		Map<String, List<Item>> series = new LinkedHashMap<String, List<Item>>();
		for (Item i : all)
			if (i.prog.series)
				series.computeIfAbsent(i.prog.title, k -> new ArrayList<Item>()).add(i);
		if (id.isEmpty()) {
			if (data.recordedTv)
				r.Containers.add(container("Recorded TV", ROOT_RECORDED, RECORDED_TV_SOURCE, 4));
		} else if (id.equals(ROOT_RECORDED)) {
			r.Containers.add(container("All", GROUP_ALL, "", all.size()));
			r.Containers.add(container("By date", GROUP_DATES, "", all.size()));
			r.Containers.add(container("By series", GROUP_SERIES, "", series.size()));
			r.Containers.add(container("By genre", GROUP_GENRES, "", GENRE_TITLES.length));
		} else if (id.equals(GROUP_ALL) || id.equals(GROUP_DATES)) {
			for (Item i : all)
				r.Items.add(recorded(i, id, base));
		} else if (id.equals(GROUP_SERIES)) {
			for (Map.Entry<String, List<Item>> e : series.entrySet())
				r.Containers.add(container(e.getKey(), GROUP_SERIES + "/" + e.getKey(), "", e.getValue().size()));
		} else if (id.startsWith(GROUP_SERIES + "/")) {
			List<Item> l = series.get(id.substring(GROUP_SERIES.length() + 1));
			if (l != null)
				for (Item i : l)
					r.Items.add(recorded(i, id, base));
		} else if (id.equals(GROUP_GENRES) || id.startsWith(GROUP_GENRES + "/")) {
			for (int g = 0; g < GENRE_TITLES.length; g++) {
				String gid = GROUP_GENRES + "/" + GENRE_TITLES[g];
				List<Item> l = new ArrayList<Item>();
				for (Item i : all)
					if ((i.prog.genres & (1 << g)) != 0)
						l.add(i);
				if (id.equals(GROUP_GENRES))
					r.Containers.add(container(GENRE_TITLES[g], gid, "", l.size()));
				else if (id.equals(gid))
					for (Item i : l)
						r.Items.add(recorded(i, id, base));
			}
		} else {
			throw new Failure(StatusCode.STATUS_INVALID_PARAM);
		}
		return Serializer.serialize(r);
	}

	static Container container(String name, String id, String source, int count) {
		Container c = new Container();
		c.Name = name;
		c.ObjectID = id;
		c.SourceID = source;
		c.TotalCount = count;
		return c;
	}

	RecordedTV recorded(Item i, String parent, String base) {
		RecordedTV r = new RecordedTV();
		Prog p = i.prog;
		r.ObjectID = i.id;
		r.ParentID = parent;
		r.ChannelName = p.ch.name;
		r.Thumbnail = base + "/images/thumb_" + p.image() + ".png";
		r.Url = base + "/recorded?object=" + encode(i.id);
		r.Size = size(i);
		r.State = i.state;
		VideoInfo v = r.VideoInfo;
		v.Title = p.title;
		v.Subname = p.subname.isEmpty() ? null : p.subname;
		v.ShortDesc = p.desc;
		v.Keywords = p.keywords;
		v.Actors = p.actors;
		v.Guests = p.guests;
		v.Directors = p.directors;
		v.Producers = p.producers;
		v.Writers = p.writers;
		v.StartTime = i.start;
		v.Duration = i.duration;
		v.SeasonNum = p.season;
		v.EpisodeNum = p.episode;
		v.Year = p.year;
		v.StarsNum = p.stars;
		v.IsHdtv = p.hd;
		v.IsNews = (p.genres & TvData.NEWS) != 0;
		v.IsKids = (p.genres & TvData.KIDS) != 0;
		v.IsMovie = (p.genres & TvData.MOVIE) != 0;
		v.IsSports = (p.genres & TvData.SPORTS) != 0;
		v.IsSpecial = (p.genres & TvData.SPECIAL) != 0;
		return r;
	}

	// ---- recommendations

	/** The program on ch that runs at utc. */
	Prog at(Ch ch, long utc) throws Failure {
		for (Prog p : ch.programs)
			if (p.start <= utc && utc < p.end())
				return p;
		throw new Failure(StatusCode.STATUS_INVALID_PARAM);
	}

	TvData.Profile profile(String id) throws Failure {
		for (TvData.Provider pr : data.providers)
			for (TvData.Profile f : pr.profiles)
				if (f.id.equals(id))
					return f;
		throw new Failure(StatusCode.STATUS_INVALID_PARAM);
	}

	/** What a program is about: its genres, its keywords and (counting twice) its title. */
	static List<String> features(Prog p) {
		List<String> l = new ArrayList<String>();
		for (int g = 0; g < TvData.GENRE_NAMES.length; g++)
			if ((p.genres & (1 << g)) != 0)
				l.add("genre:" + g);
		for (String k : p.keywords.split("/"))
			if (!k.trim().isEmpty())
				l.add("keyword:" + k.trim().toLowerCase(Locale.ROOT));
		l.add("title:" + p.title);
		l.add("title:" + p.title);
		return l;
	}

	/**
	 * Programs of the mapped channels in [from, to) scored by the features of the rated programs
	 * (each weighted by its rating), up to 5 stars; those with a score of 2 or more are recommended, and
	 * the programs that "own" rated are listed with their rating (disliked ones without stars).
	 */
	RecommendationsList recommend(Map<Prog, Float> rated, Map<Prog, Float> own, Set<Ch> mapped, long from, long to) {
		Map<String, Float> weights = new HashMap<String, Float>();
		for (Map.Entry<Prog, Float> e : rated.entrySet())
			for (String f : features(e.getKey()))
				weights.merge(f, e.getValue(), Float::sum);
		RecommendationsList l = new RecommendationsList();
		for (Ch ch : data.channels.values()) {
			if (!mapped.contains(ch))
				continue;
			Recommendation rec = new Recommendation();
			rec.DVBLinkID = ch.dvblinkId;
			for (Prog p : ch.programs) {
				if (p.end() <= from || p.start >= to || rated.containsKey(p) && !own.containsKey(p))
					continue;
				float score = 0;
				for (String f : features(p))
					score += weights.getOrDefault(f, 0f);
				Float rating = own.get(p);
				if (score < 2 && rating == null)
					continue;
				RecommendationProgram rp = new RecommendationProgram();
				rp.Rating = rating == null ? 0 : rating;
				rp.Score = rp.Rating < 0 ? -1 : Math.min(5f, Math.round(Math.max(0, score) * 2) / 2f);
				rp.StartTime = p.start;
				rp.Event.ID = p.id;
				rp.Event.Name = p.title;
				rp.Event.Subname = p.subname;
				rp.Event.IsHdtv = p.hd;
				rp.Event.SeasonNumber = p.season;
				rp.Event.EpisodeNumber = p.episode;
				rp.Event.StartTime = p.start;
				rp.Event.Duration = p.duration;
				rec.Programs.add(rp);
			}
			if (!rec.Programs.isEmpty())
				l.add(rec);
		}
		return l;
	}

	// ---- send-to

	boolean target(String id) {
		for (String[] t : data.targets)
			if (t[0].equals(id))
				return true;
		return false;
	}

	void addJob(Item i, String target) {
		SendToJob j = new SendToJob();
		j.id = "send" + next_id++;
		j.objectId = i.id;
		j.target = target;
		j.description = i.prog.title + " (" + i.prog.ch.name + ")";
		j.created = now();
		jobs.add(j);
	}

	/** pending, fetching, formatting, sending: one step each, then succeed; or its final status. */
	int status(SendToJob j) {
		// Progress is simulated from the clock alone: with no explicit status set, the job moves
		// up one step every data.sendToStep seconds after it is created and stops at 4
		// (succeeded), without moving any data. A real send-to job finishes only when its file has
		// actually been sent.
		return j.status >= 0 ? j.status : (int)Math.min(4, (now() - j.created) / data.sendToStep);
	}

	// ---- streams and files for the HTTP side

	/** Seconds of a live stream, or -1 when the channel or the handle is unknown. */
	synchronized long liveStreamSeconds(String channel, String handle) {
		if (handle != null)
			try {
				// Every known live stream reports a fixed 10 seconds. The value only marks the
				// stream as known (0 or more), and it also becomes the length of the HLS
				// playlist's single segment. A real live stream has no fixed length.
				return streams.containsKey(Long.parseLong(handle)) ? 10 : -1;
			} catch (NumberFormatException e) {
				return -1;
			}
		for (Ch ch : data.channels.values())
			if (ch.dvblinkId.equals(channel))
				return 10;
		return -1;
	}

	/** Seconds recorded of an item, or -1 when there is none. */
	synchronized long recordedSeconds(String objectId) {
		Item i = objectId == null ? null : items.get(objectId);
		return i == null ? -1 : i.state == 0 ? Math.max(1, now() - i.start) : i.duration;
	}

	File image(String name) {
		File f = new File(dir, name);
		return name.matches("[a-z0-9_]+\\.png") && f.isFile() ? f : null;
	}

	// ---- helpers

	static <T> T read(String body, Class<T> c) throws Failure {
		Object o = Serializer.deserialize(body, c);
		if (o == null)
			throw new Failure(StatusCode.STATUS_INVALID_DATA);
		return c.cast(o);
	}

	/** URLs handed out use the server address the request carries, else the request's host. */
	static String base(String serverAddress, String base, int port) {
		return serverAddress == null || serverAddress.isEmpty() ? base : "http://" + serverAddress + ":" + port;
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
