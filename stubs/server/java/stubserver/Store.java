/*
 * Stand-in for the app's backend servers: the in-memory state of the stub server (users, follows,
 * pictures with likes and comments, messages, served files, magazine issues), seeded from the
 * data folder (tab-separated files, images, the issues' config, track data and page images).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Store {
	static final String PORTRAITS = "/static/server_resource/user_portraits/";
	static final String PICTURES = "/static/server_resource/user_pictures/";
	static final String BACKGROUNDS = "/static/server_resource/user_backgrounds/";
	static final String SHARED = "/static/server_resource/shared/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy|MM|dd|HH|mm|ss");
	private static final ZoneId ZONE = ZoneId.systemDefault();

	static final class User {
		String name, password, email, label, signature;
		byte[] portrait, background;
		final Set<User> follows = new LinkedHashSet<User>();
		final List<Message> messages = new ArrayList<Message>();
	}

	static final class Picture {
		int id;
		User owner;
		String time, description;
		final List<User> likes = new ArrayList<User>();
		final List<Comment> comments = new ArrayList<Comment>();

		String path() {
			return PICTURES + id + ".jpg";
		}
	}

	static final class Comment {
		User from, to;
		String content;
	}

	/** A like (content "#") or comment on one's picture. */
	static final class Message {
		User from;
		Picture picture;
		String content, time;
		boolean read;
	}

	static final class Place {
		double lat, lng;
		String address;
	}

	private final File dir;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Picture> pictures = new ArrayList<Picture>();
	final List<Place> places = new ArrayList<Place>();
	final List<String[]> suggestions = new ArrayList<String[]>();
	final List<String[]> shares = new ArrayList<String[]>();
	final PageMatcher matcher = new PageMatcher();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	byte[] defaultPortrait;
	int nextPictureId;

	Store(File dir) {
		this.dir = dir;
	}

	/** (Re)loads the whole state from the data folder. */
	synchronized void seed() {
		users.clear();
		pictures.clear();
		places.clear();
		suggestions.clear();
		shares.clear();
		files.clear();
		matcher.clear();
		nextPictureId = 0;
		try {
			defaultPortrait = read("img/portrait_default.jpg");
			for (String[] r : table("users.tsv")) { // name password email label signature portrait
				User u = new User();
				u.name = r[0];
				u.password = r[1];
				u.email = r[2];
				u.label = r[3];
				u.signature = r[4];
				u.portrait = r[5].isEmpty() ? defaultPortrait : read("img/" + r[5]);
				users.put(u.name, u);
			}
			for (String[] r : table("follows.tsv")) { // follower followed
				users.get(r[0]).follows.add(users.get(r[1]));
			}
			for (String[] r : table("pictures.tsv")) { // id owner file time description
				Picture p = new Picture();
				p.id = Integer.parseInt(r[0]);
				p.owner = users.get(r[1]);
				p.time = r[3];
				p.description = r[4];
				files.put(p.path(), read("img/" + r[2]));
				pictures.add(p);
				nextPictureId = Math.max(nextPictureId, p.id + 1);
			}
			for (String[] r : table("likes.tsv")) { // picture user time read
				Picture p = picture(r[0]);
				User u = users.get(r[1]);
				p.likes.add(u);
				notify(p, u, "#", r[2], r[3].equals("1"));
			}
			for (String[] r : table("comments.tsv")) { // picture from to time read content
				Picture p = picture(r[0]);
				Comment c = new Comment();
				c.from = users.get(r[1]);
				c.to = users.get(r[2]);
				c.content = r[5];
				p.comments.add(c);
				notify(p, c.from, c.content, r[3], r[4].equals("1"));
			}
			for (User u : users.values()) {
				u.messages.sort(Comparator.comparing((Message m) -> m.time));
			}
			for (String[] r : table("places.tsv")) { // lat lng address
				Place pl = new Place();
				pl.lat = Double.parseDouble(r[0]);
				pl.lng = Double.parseDouble(r[1]);
				pl.address = r[2];
				places.add(pl);
			}
			File www = new File(dir, "www");
			addFiles(www, www);
			loadIssues();
		} catch (IOException e) {
			throw new IllegalStateException("stub server: cannot read the seed data in " + dir.getAbsolutePath(), e);
		}
	}

	/** Each issue config under www/static/config: its track data zip (from tracks/NAME) and its page images. */
	private void loadIssues() throws IOException {
		File[] configs = new File(dir, "www/static/config").listFiles();
		if (configs == null) {
			return;
		}
		Arrays.sort(configs);
		for (File config : configs) {
			String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("\"trackDataUrl\"\\s*:\\s*\"([^\"]+)\"").matcher(text);
			if (!m.find()) {
				continue;
			}
			String zipUrl = m.group(1);
			String name = zipUrl.substring(zipUrl.lastIndexOf('/') + 1).replaceFirst("\\.zip$", "");
			File track = new File(dir, "tracks/" + name);
			File[] parts = track.listFiles(File::isFile);
			if (parts == null) {
				continue;
			}
			Arrays.sort(parts);
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				for (File f : parts) {
					zip.putNextEntry(new ZipEntry(f.getName()));
					zip.write(Files.readAllBytes(f.toPath()));
					zip.closeEntry();
				}
			}
			files.put(zipUrl, zipped.toByteArray());
			File[] pages = new File(track, "pages").listFiles(File::isFile);
			for (File page : pages == null ? new File[0] : pages) {
				matcher.add(Files.readAllBytes(page.toPath()), text);
			}
		}
	}

	private void addFiles(File root, File f) throws IOException {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				addFiles(root, c);
			}
		} else if (f.isFile()) {
			String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
			files.put("/" + rel, Files.readAllBytes(f.toPath()));
		}
	}

	/** A served file: portraits and backgrounds by user name, then uploaded and seed files by path. */
	synchronized byte[] file(String path) {
		if (path.startsWith(PORTRAITS)) {
			String name = path.substring(PORTRAITS.length());
			for (String suffix : new String[] { "_portrait.jpg", "_portrait_tn.jpg" }) {
				if (name.endsWith(suffix)) {
					User u = users.get(name.substring(0, name.length() - suffix.length()));
					return u == null ? null : u.portrait;
				}
			}
		}
		if (path.startsWith(BACKGROUNDS) && path.endsWith(".jpg")) {
			User u = users.get(path.substring(BACKGROUNDS.length(), path.length() - 4));
			return u == null ? null : u.background;
		}
		return files.get(path);
	}

	void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	/** The user when the name and password match, else null. */
	User auth(String name, String password) {
		User u = users.get(name);
		return u != null && u.password.equals(password) ? u : null;
	}

	Picture picture(String id) {
		for (Picture p : pictures) {
			if (String.valueOf(p.id).equals(id.trim())) {
				return p;
			}
		}
		return null;
	}

	/** Tells the picture's owner of a like or comment by someone else. */
	void notify(Picture p, User from, String content, String time, boolean read) {
		if (from == p.owner) {
			return;
		}
		Message m = new Message();
		m.from = from;
		m.picture = p;
		m.content = content;
		m.time = time;
		m.read = read;
		p.owner.messages.add(m);
	}

	static String now() {
		return LocalDateTime.now(ZONE).format(TIME);
	}

	/** Now, or a second after the newest picture so that pictures keep a strict order in time. */
	String nextPictureTime() {
		String newest = "";
		for (Picture p : pictures) {
			newest = p.time.compareTo(newest) > 0 ? p.time : newest;
		}
		String now = now();
		return now.compareTo(newest) > 0 ? now : LocalDateTime.parse(newest, TIME).plusSeconds(1).format(TIME);
	}

	void rename(User u, String newName) {
		users.remove(u.name);
		u.name = newName;
		users.put(newName, u);
	}

	private byte[] read(String rel) throws IOException {
		return Files.readAllBytes(new File(dir, rel).toPath());
	}

	/** The rows of a tab-separated UTF-8 file; blank lines and lines starting with # are skipped. */
	private List<String[]> table(String rel) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, rel).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}
}
