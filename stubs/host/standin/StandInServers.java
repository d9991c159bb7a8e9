// Stand-in for the servers the code talks to, which can't be had here: the SDK backend
// (sign-in, token exchange, billing, notifications, GA config, logs) on https, and the GameGuard
// update server on http. Both listen on 127.0.0.1; a JVM proxy setting routes the host names the
// code uses to them (https through a CONNECT tunnel), and the TLS key is made by keytool at build
// time (target/standin.jks) and trusted here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServers {
	static final Set<String> HOSTS = Set.of("sdk.vendor.example", "sdk.notify-service.example", "update.service.example");
	static final Map<String, String> USERS = Map.of("demo", "secret", "guest", "guest");

	/** Access tokens issued by sign-in and exchange, with their user. */
	static final Map<String, String> tokens = new ConcurrentHashMap<>();
	static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
	private static volatile boolean payNext = false;
	private static volatile boolean updateRequired = false;
	/** The queries that reached the user log API. */
	public static final List<String> userLogs = new CopyOnWriteArrayList<>();
	/** How many requests the servers have answered. */
	public static final AtomicInteger requests = new AtomicInteger();
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		SSLContext ssl = sslContext();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : List.of(http, https)) {
			server.createContext("/", StandInServers::handle);
			server.start();
		}
		int tunnel = startTunnel(loopback, https.getAddress().getPort());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (!HOSTS.contains(uri.getHost()))
					return List.of(Proxy.NO_PROXY);
				int port = "https".equals(uri.getScheme()) ? tunnel : http.getAddress().getPort();
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(loopback, port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		started = true;
	}

	/** Makes user info ask the game to update before signing in; for tests. */
	public static void requireUpdate(boolean required) {
		updateRequired = required;
	}

	/** Marks the next order paid, as the billing provider would once the player paid it; for tests. */
	public static void payNextOrder() {
		payNext = true;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/standin.jks")) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/** Answers CONNECT requests by joining the client to the https server. */
	private static int startTunnel(InetAddress loopback, int httpsPort) throws IOException {
		ServerSocket listener = new ServerSocket(0, 50, loopback);
		daemon(() -> {
			while (true) {
				Socket client = listener.accept();
				daemon(() -> {
					InputStream in = client.getInputStream();
					// Reads the CONNECT request only to find where it ends: state counts the bytes
					// \r, \n, \r, \n in a row and goes back to 0 on any byte out of that order. It
					// then joins the client to the local https server whatever host and port the
					// request named, unlike a real HTTP proxy, which connects to the target given
					// in the CONNECT line.
					for (int state = 0; state < 4; ) {
						int b = in.read();
						if (b < 0)
							return;
						state = (b == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : 0;
					}
					Socket server = new Socket(loopback, httpsPort);
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					daemon(() -> in.transferTo(server.getOutputStream()));
					server.getInputStream().transferTo(client.getOutputStream());
					client.close();
				});
			}
		});
		return listener.getLocalPort();
	}

	interface Task {
		void run() throws IOException;
	}

	private static void daemon(Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String user = tokens.get(q.getOrDefault("access_token", ""));
		String token;
		switch (exchange.getRequestURI().getPath()) {
		case "/login":
			StringBuilder accounts = new StringBuilder();
			for (String viet : q.getOrDefault("viet_token", "").split(","))
				if (!viet.isEmpty())
					accounts.append("<a href=\"#\" onclick=\"SohaAppSDKexecute('deleteVietToken', '" + viet + "')\">Remove " + viet + "</a>");
			send(exchange, 200, "<html><body><form action=\"/login/submit\"><input type=\"hidden\" name=\"app_id\" value=\""
					+ q.get("app_id") + "\"><input name=\"user\"><input name=\"password\" type=\"password\">"
					+ "<input type=\"submit\" value=\"Sign in\"></form>" + accounts
					+ "<a href=\"#\" onclick=\"SohaAppSDKexecute('popupMySohaRegister')\">Sign in with MySoha</a></body></html>");
			return;
		case "/login/submit":
			if (!q.getOrDefault("password", "").equals(USERS.get(q.get("user")))) {
				send(exchange, 401, "<html><body>Wrong user name or password</body></html>");
				return;
			}
			token = issue(q.get("user"));
			redirect(exchange, "sh" + q.get("app_id") + "://login#access_token=" + token + "&viet_token=viet-" + UUID.randomUUID());
			return;
		case "/api/user/info":
			send(exchange, 200, updateRequired ? "{\"type\":\"UpdateVersion\",\"title\":\"New version\","
					+ "\"message\":\"Please update the game\",\"url\":\"https://sdk.vendor.example/download\"}" : user == null ? "{\"error\":\"invalid_token\",\"message\":\"Invalid access token\"}"
					: "{\"id\":\"" + userId(user) + "\",\"email\":\"" + user + "@mail.example\",\"username\":\"" + user + "\"}");
			return;
		case "/api/token/exchange":
			send(exchange, 200, user == null ? "{\"status\":\"fail\",\"error_code\":1002,\"msg\":\"Token out of date\"}"
					: "{\"status\":\"success\",\"token\":\"" + issue(user) + "\"}");
			return;
		case "/api/ga":
			send(exchange, 200, "{\"ga_code\":\"UA-" + q.get("app_id") + "-1\",\"goolge_default_class_name\":\"Game\"}");
			return;
		case "/api/log/user":
			userLogs.add(exchange.getRequestURI().getRawQuery());
			send(exchange, 200, "{\"status\":\"ok\"}");
			return;
		case "/api/payment/session":
			send(exchange, 200, user == null ? "{\"error\":\"invalid_token\"}"
					: "{\"session_id\":\"" + UUID.randomUUID() + "\"}");
			return;
		case "/payment/cookies":
			exchange.getResponseHeaders().add("Set-Cookie", "session_id=" + q.get("session_id"));
			redirect(exchange, q.get("redirect_uri"));
			return;
		case "/payment":
			send(exchange, user == null ? 401 : 200, "<html><body><a href=\"#\" onclick=\"SohaAppSDKexecute('pay', {&quot;order_info&quot;:&quot;gems-100&quot;})\">100 gems</a></body></html>");
			return;
		case "/payment/order":
			String order = UUID.randomUUID().toString();
			if (payNext)
				paidOrders.add(order);
			payNext = false;
			redirect(exchange, q.get("redirect_uri") + "?order_id=" + order);
			return;
		case "/api/payment/confirm":
			send(exchange, 200, "{\"status\":\"" + (paidOrders.contains(q.get("order_id")) ? 1 : 0) + "\"}");
			return;
		case "/public/getNotifications":
			send(exchange, 200, "{\"result\":{\"total\":2,\"summary_text\":\"2 new messages\",\"instant_open_mysoha\":\"0\","
					+ "\"notifications\":[" + card(1, "Welcome") + "," + card(2, "Weekend event") + "]}}");
			return;
		case "/public/getNotification":
			send(exchange, 200, "<html><body>Message " + q.get("card_id") + "</body></html>");
			return;
		case "/gg/list.xml":
		case "/gg/missing.xml":
			String file = exchange.getRequestURI().getPath().equals("/gg/list.xml") ? "update.dat" : "absent.dat";
			send(exchange, 200, "<update version=\"1\"><message>GameGuard</message><prompt>\uc5c5\ub370\uc774\ud2b8</prompt><policy updateLevel=\"0\"/>"
					+ "<server protocol=\"http\" host=\"update.service.example\" port=\"80\" path=\"/gg/\" file=\"" + file + "\"/></update>");
			return;
		case "/gg/update.dat":
			send(exchange, 200, new String(new char[256]));
			return;
		default:
			if (exchange.getRequestURI().getPath().startsWith("/img/")) // a notification's image: the app icon
				send(exchange, 200, Files.readAllBytes(Path.of("src/main/res/drawable/ic_mysoha.png")));
			else
				send(exchange, 404, "not found");
		}
	}

	private static String issue(String user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}

	private static String userId(String user) {
		return Integer.toString(user.hashCode() & 0xffff);
	}

	private static String card(int id, String title) {
		return "{\"id\":\"" + id + "\",\"open_type\":\"in_app\",\"content_link\":\"\",\"content\":{\"title\":\"" + title
				+ "\",\"image\":\"https://sdk.notify-service.example/img/" + id + ".png\"}}";
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().add("Location", location);
		send(exchange, 302, "");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
