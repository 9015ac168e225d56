/*
 * Unlike a SHOUTcast v1 server, which relays the encoded audio of one connected source, this stub
 * treats every path as its own station and generates the audio itself. Listener, peak and
 * unique-address counts live in shared per-station state, which is changed under the server lock.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the stations' SHOUTcast v1 servers. It is not part of the app; it runs on this
 * machine so the station screens have something to play and to ask.
 *
 * Start: java stubs/StationServer.java [port [host]]   (default 127.0.0.1 8000; also the system
 * properties station.host, station.port, station.maxListeners). Tests: StationServer.start(host, 0).
 *
 * Every path is a station ("mount"), named by the path up to its last '/':
 *   http://HOST:PORT/<ID>/          the live stream of station ID (endless 8 kHz 8-bit mono WAV tone,
 *                                   64 kbit/s, paced in real time); a full station answers 503.
 *   http://HOST:PORT/<ID>/7.html    SHOUTcast v1 status of that stream, from the server's own state:
 *                                   CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                                   UNIQUELISTENERS,BITRATE,SONGTITLE in <html><body>.
 *   http://HOST:PORT/.../<name>.mp3 a short (silent) MP3 with ID3v2.3 tags: title <name>, artist,
 *                                   album and year below, built in code.
 * The root "/" is a station too (stream "/", status "/7.html"), as on a real v1 server.
 */
public final class StationServer
{
	static final int SAMPLE_RATE = 8000;
	static final int BITRATE = SAMPLE_RATE * 8 / 1000;
	static final String ARTIST = "Stand-in station server";
	static final String ALBUM = "Stand-in recordings";
	static final String YEAR = "2024";

	/** What one station is doing now; the status page reports it. */
	public static final class Station
	{
		final String mount;
		/** the title it sends; may hold commas */
		public volatile String title;
		/** false: no source connected, so STREAMSTATUS 0 and no stream */
		public volatile boolean live = true;
		int listeners;
		int peak;
		final Map<String, Integer> addresses = new HashMap<>();

		Station(String mount)
		{
			this.mount = mount;
			title = "Stand-in " + (mount.length() > 1 ? mount.substring(1, mount.length() - 1) : "station") + ", live tone, 440 Hz";
		}
	}

	private final HttpServer http;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final Map<String, Station> stations = new HashMap<>();
	private final int maxListeners;

	private StationServer(String host, int port, int maxListeners) throws IOException
	{
		this.maxListeners = maxListeners;
		http = HttpServer.create(new InetSocketAddress(host, port), 50);
		http.createContext("/", this::handle);
		http.setExecutor(threads);
		http.start();
	}

	public static StationServer start(String host, int port) throws IOException
	{
		return new StationServer(host, port, Integer.getInteger("station.maxListeners", 32));
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("station.port", 8000);
		String host = args.length > 1 ? args[1] : System.getProperty("station.host", "127.0.0.1");
		StationServer server = start(host, port);
		System.out.println("Stand-in station server on http://" + host + ":" + server.port() + "/<ID>/ (status <ID>/7.html)");
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
		threads.shutdownNow();
	}

	/** the station of a mount such as "/195637/" */
	public synchronized Station station(String mount)
	{
		Station station = stations.get(mount);
		if (station == null)
		{
			station = new Station(mount);
			stations.put(mount, station);
		}
		return station;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith(".mp3"))
			{
				String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
				send(exchange, 200, "audio/mpeg", taggedMp3(URLDecoder.decode(name, "UTF-8")));
			}
			else if (path.endsWith("/7.html"))
			{
				send(exchange, 200, "text/html", statusPage(station(path.substring(0, path.length() - 6))).getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				stream(exchange, station(path.endsWith("/") ? path : path + "/"));
			}
		}
		finally
		{
			exchange.close();
		}
	}

	String statusPage(Station station)
	{
		synchronized (this)
		{
			String title = station.live ? station.title : "";
			return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + station.listeners + "," + (station.live ? 1 : 0) + "," + station.peak + "," + maxListeners + ","
					+ station.addresses.size() + "," + (station.live ? BITRATE : 0) + "," + title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>";
		}
	}

	private void stream(HttpExchange exchange, Station station) throws IOException
	{
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this)
		{
			if (!station.live || station.listeners >= maxListeners)
			{
				send(exchange, 503, "text/plain", (station.live ? "Server full" : "No source").getBytes(StandardCharsets.UTF_8));
				return;
			}
			station.listeners++;
			station.peak = Math.max(station.peak, station.listeners);
			station.addresses.merge(address, 1, Integer::sum);
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// A SHOUTcast v1 server answers a listener with an "ICY 200 OK" status line and icy-
			// headers such as icy-br. This stub instead sends a plain HTTP 200 with chunked
			// transfer (length 0) and no icy- headers, and it never interleaves title metadata
			// into the stream.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader(0x7ffffff0));
			long sample = 0;
			long start = System.nanoTime();
			byte[] block = new byte[SAMPLE_RATE / 10];
			while (station.live)
			{
				for (int i = 0; i < block.length; i++, sample++)
				{
					block[i] = (byte)(128 + 60 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
				}
				out.write(block);
				out.flush();
				long due = start + sample * 1_000_000_000L / SAMPLE_RATE - System.nanoTime();
				if (due > 0)
				{
					Thread.sleep(due / 1_000_000L);
				}
			}
		}
		catch (IOException | InterruptedException gone)
		{
			// the listener went away, or the server stops
		}
		finally
		{
			synchronized (this)
			{
				station.listeners--;
				if (station.addresses.merge(address, -1, Integer::sum) == 0)
				{
					station.addresses.remove(address);
				}
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private static byte[] wavHeader(int dataLength)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + dataLength, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2); // PCM
		le(out, 1, 2); // mono
		le(out, SAMPLE_RATE, 4);
		le(out, SAMPLE_RATE, 4); // bytes per second
		le(out, 1, 2); // block align
		le(out, 8, 2); // bits per sample
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, dataLength, 4);
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes)
	{
		for (int i = 0; i < bytes; i++)
		{
			out.write(value >>> (8 * i));
		}
	}

	/** ID3v2.3 tag (title, artist, album, year) and one second of silent MPEG-1 Layer III frames. */
	static byte[] taggedMp3(String title)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		id3Frame(frames, "TIT2", title);
		id3Frame(frames, "TPE1", ARTIST);
		id3Frame(frames, "TALB", ALBUM);
		id3Frame(frames, "TYER", YEAR);
		int size = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte)(size >> 21 & 0x7f), (byte)(size >> 14 & 0x7f), (byte)(size >> 7 & 0x7f), (byte)(size & 0x7f) });
		out.writeBytes(frames.toByteArray());
		// 32 kbit/s, 44.1 kHz, mono, no CRC: 104 bytes a frame; all-zero side info decodes to silence
		for (int i = 0; i < 39; i++)
		{
			byte[] frame = new byte[144 * 32000 / 44100];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x10;
			frame[3] = (byte)0xc0;
			out.writeBytes(frame);
		}
		return out.toByteArray();
	}

	private static void id3Frame(ByteArrayOutputStream out, String id, String text)
	{
		byte[] value = text.getBytes(StandardCharsets.UTF_16LE);
		int size = 3 + value.length;
		out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(new byte[] { (byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size, 0, 0, 1, (byte)0xff, (byte)0xfe });
		out.writeBytes(value);
	}
}
