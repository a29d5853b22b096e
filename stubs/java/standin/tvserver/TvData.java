// Stand-in TV server for tests and the README: loads its data file (stubs/data/tvserver.xml).
package standin.tvserver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** The server's catalogue: channels with their programs laid out from the start day, and the rest of the data file. */
class TvData {
	static final int NEWS = 0x1, KIDS = 0x2, MOVIE = 0x4, SPORTS = 0x8, SPECIAL = 0x10;
	static final String[] GENRE_NAMES = {"news", "kids", "movie", "sports", "special"};

	static class Ch {
		String id, dvblinkId, name, logo;
		int number, subnumber;
		final List<Prog> programs = new ArrayList<Prog>();
	}

	static class Prog {
		Ch ch;
		String id, title, subname = "", desc = "", keywords = "", actors = "", guests = "", directors = "", producers = "", writers = "";
		long start;
		int duration, year, season, episode, stars, genres;
		boolean hd, repeat, premiere, series;

		long end() { return start + duration; }

		String image() {
			for (int i = 0; i < GENRE_NAMES.length; i++)
				if ((genres & (1 << i)) != 0)
					return GENRE_NAMES[i];
			return "other";
		}
	}

	static class Profile {
		String id, name;
		final Map<Prog, Float> ratings = new LinkedHashMap<Prog, Float>();
	}

	static class Provider {
		String id;
		final List<Ch> mapped = new ArrayList<Ch>();
		final List<Profile> profiles = new ArrayList<Profile>();
	}

	String name, id, user, password, version;
	int build, sendToStep;
	boolean recordedTv; // the root lists the recorded-TV container (attribute recorded_tv, default true)
	long totalSpaceKb, bytesPerSecond;
	final Map<String, Ch> channels = new LinkedHashMap<String, Ch>();
	final List<String[]> favorites = new ArrayList<String[]>(); // id, name, comma separated channel ids
	final List<String[]> targets = new ArrayList<String[]>(); // id, name
	final List<String[]> templates = new ArrayList<String[]>(); // id, name, text
	final List<Provider> providers = new ArrayList<Provider>();
	final List<Prog> recorded = new ArrayList<Prog>();

	static TvData load(File dir) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "tvserver.xml")).getDocumentElement();
			return new TvData(root, LocalDate.now(), ZoneId.systemDefault());
		} catch (Exception e) {
			throw new IllegalStateException("cannot load " + new File(dir, "tvserver.xml"), e);
		}
	}

	private TvData(Element root, LocalDate today, ZoneId zone) {
		name = root.getAttribute("name");
		id = root.getAttribute("id");
		user = root.getAttribute("user");
		password = root.getAttribute("password");
		version = root.getAttribute("version");
		recordedTv = !root.getAttribute("recorded_tv").equals("false");
		build = Integer.parseInt(root.getAttribute("build"));
		sendToStep = Integer.parseInt(root.getAttribute("send_to_step_seconds"));
		totalSpaceKb = Long.parseLong(root.getAttribute("total_space_kb"));
		bytesPerSecond = Long.parseLong(root.getAttribute("bytes_per_second"));
		int before = Integer.parseInt(root.getAttribute("days_before"));
		int after = Integer.parseInt(root.getAttribute("days_after"));
		for (Element c : children(root, "channel")) {
			Ch ch = new Ch();
			ch.id = c.getAttribute("id");
			ch.dvblinkId = c.getAttribute("dvblink_id");
			ch.name = c.getAttribute("name");
			ch.logo = c.getAttribute("logo");
			ch.number = Integer.parseInt(c.getAttribute("number"));
			ch.subnumber = Integer.parseInt(c.getAttribute("subnumber"));
			channels.put(ch.id, ch);
			for (int d = -before; d <= after; d++) {
				int day_index = d + before;
				for (Element e : children(c, null)) {
					Element p = e;
					if (e.getTagName().equals("slot")) {
						List<Element> variants = children(e, "program");
						p = variants.get(day_index % variants.size());
					}
					ch.programs.add(program(ch, p, e, today.plusDays(d), zone, day_index));
				}
			}
		}
		for (Element f : children(root, "favorite"))
			favorites.add(new String[] {f.getAttribute("id"), f.getAttribute("name"), f.getAttribute("channels")});
		for (Element t : children(root, "target"))
			targets.add(new String[] {t.getAttribute("id"), t.getAttribute("name")});
		for (Element t : children(root, "template"))
			templates.add(new String[] {t.getAttribute("id"), t.getAttribute("name"), t.getTextContent()});
		for (Element p : children(root, "provider")) {
			Provider pr = new Provider();
			pr.id = p.getAttribute("id");
			for (Element m : children(p, "mapped"))
				for (String cid : m.getAttribute("channels").split(","))
					pr.mapped.add(channels.get(cid.trim()));
			for (Element f : children(p, "profile")) {
				Profile prf = new Profile();
				prf.id = f.getAttribute("id");
				prf.name = f.getAttribute("name");
				for (Element r : children(f, "rate"))
					prf.ratings.put(at(r, today, zone), Float.parseFloat(r.getAttribute("rating")));
				pr.profiles.add(prf);
			}
			providers.add(pr);
		}
		for (Element r : children(root, "recorded"))
			recorded.add(at(r, today, zone));
	}

	/** The program on channel "channel" starting at "start" on "day" (days from the start day). */
	private Prog at(Element e, LocalDate today, ZoneId zone) {
		long start = today.plusDays(Integer.parseInt(e.getAttribute("day"))).atTime(LocalTime.parse(e.getAttribute("start"))).atZone(zone).toEpochSecond();
		for (Prog p : channels.get(e.getAttribute("channel")).programs)
			if (p.start == start)
				return p;
		throw new IllegalArgumentException("no program at " + e.getAttribute("start") + " on channel " + e.getAttribute("channel"));
	}

	/** p holds the program's attributes, slot its start and length (p itself or its slot). */
	private static Prog program(Ch ch, Element p, Element slot, LocalDate day, ZoneId zone, int day_index) {
		Prog g = new Prog();
		g.ch = ch;
		g.start = day.atTime(LocalTime.parse(slot.getAttribute("start"))).atZone(zone).toEpochSecond();
		g.duration = Integer.parseInt(slot.getAttribute("minutes")) * 60;
		g.id = ch.id + "-" + g.start;
		g.title = p.getAttribute("title");
		g.subname = p.getAttribute("subname");
		g.desc = p.getAttribute("description");
		g.keywords = p.getAttribute("keywords");
		g.actors = p.getAttribute("actors");
		g.guests = p.getAttribute("guests");
		g.directors = p.getAttribute("directors");
		g.producers = p.getAttribute("producers");
		g.writers = p.getAttribute("writers");
		g.year = number(p, "year");
		g.stars = number(p, "stars");
		g.season = number(p, "season");
		g.episode = p.hasAttribute("episode") ? number(p, "episode") + day_index : 0;
		g.hd = Boolean.parseBoolean(p.getAttribute("hd"));
		g.repeat = Boolean.parseBoolean(p.getAttribute("repeat"));
		g.premiere = Boolean.parseBoolean(p.getAttribute("premiere"));
		g.series = Boolean.parseBoolean(p.getAttribute("series"));
		for (String genre : p.getAttribute("genres").split("/"))
			for (int i = 0; i < GENRE_NAMES.length; i++)
				if (GENRE_NAMES[i].equals(genre.trim()))
					g.genres |= 1 << i;
		return g;
	}

	private static int number(Element e, String attribute) {
		return e.hasAttribute(attribute) ? Integer.parseInt(e.getAttribute(attribute)) : 0;
	}

	/** Child elements named tag (any name when tag is null). */
	private static List<Element> children(Element e, String tag) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (tag == null || tag.equals(n.getNodeName())))
				l.add((Element)n);
		return l;
	}
}
