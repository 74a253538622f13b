/*
 * Stand-in for the servers that can't be had here: the reporting services of AdMob, InMobi, MMedia,
 * MobFox and TapJoy, and the crash-report server. One small program on 127.0.0.1:443 over TLS;
 * stubs/hosts points their host names at this machine.
 *
 * Run: java stubs/StandInServer.java <accounts.properties> <server.p12>
 *
 * Accounts and daily amounts come from the properties file, read again on each request. An amount
 * key such as mobfox.daily is every day's amount; mobfox.daily.2026-12-01 overrides it for one day.
 * Every answer is computed from the request and that file, in the shape the app's providers parse,
 * and gzipped when the request asks for gzip. Accepted crash reports are printed to standard output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
	static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	static final Pattern MOBFOX = Pattern.compile(
			"/api/([^/]*)/([^/]*)/generatePublisherReport&start_date=([0-9-]+)&end_date=([0-9-]+)");

	static Path data;
	/** Tokens, sessions and cookies handed out since this server started. */
	static final Set<String> admobTokens = ConcurrentHashMap.newKeySet();
	static final Set<String> inmobiSessions = ConcurrentHashMap.newKeySet();
	/** MMedia session cookie to the effective password shown on its dashboard. */
	static final Map<String, String> mmediaSessions = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		data = Paths.get(args[0]);
		char[] storePassword = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
			keys.load(in, storePassword);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, storePassword);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", StandInServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ready");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			Properties p = new Properties();
			try (Reader r = Files.newBufferedReader(data, UTF_8)) {
				p.load(r);
			}
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			switch (host) {
			case "api.admob.com":
				admob(ex, p, path, "/v2/auth/login".equals(path) ? body : query);
				break;
			case "api.inmobi.com":
				inmobi(ex, p, path, body);
				break;
			case "tools.mmedia.com":
				mmedia(ex, p, path, body);
				break;
			case "api.mobfox.com":
				Matcher m = MOBFOX.matcher(path);
				if (!m.matches())
					send(ex, 404, "text/plain", "not found");
				else if (m.group(1).equals(p.getProperty("mobfox.accountId")) && m.group(2).equals(p.getProperty("mobfox.apiKey")))
					send(ex, 200, "text/xml", report(sum(p, "mobfox.daily", LocalDate.parse(m.group(3)), LocalDate.parse(m.group(4)))));
				else
					send(ex, 200, "text/xml", xmlError("Invalid account id or API key"));
				break;
			case "api.tapjoy.com":
				if (!path.equals("/reporting_data.json"))
					send(ex, 404, "text/plain", "not found");
				else if (param(query, "email").equals(p.getProperty("tapjoy.email")) && param(query, "api_key").equals(p.getProperty("tapjoy.apiKey"))) {
					LocalDate day = LocalDate.parse(param(query, "date"));
					send(ex, 200, "text/xml", report(sum(p, "tapjoy.daily", day, day)));
				} else
					send(ex, 200, "text/xml", xmlError("Invalid email or API key"));
				break;
			case "crash-reports.example":
				acra(ex, p, path, body);
				break;
			default:
				send(ex, 404, "text/plain", "unknown host " + host);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 400, "text/plain", "bad request: " + e);
		}
	}

	static void admob(HttpExchange ex, Properties p, String path, String params) throws IOException {
		boolean client = param(params, "client_key").equals(p.getProperty("admob.client_key"));
		if (path.equals("/v2/auth/login")) {
			if (client && param(params, "email").equals(p.getProperty("admob.email"))
					&& param(params, "password").equals(p.getProperty("admob.password"))) {
				String token = UUID.randomUUID().toString();
				admobTokens.add(token);
				send(ex, 200, "application/json", "{\"data\":{\"token\":\"" + token + "\"},\"errors\":[]}");
			} else
				send(ex, 200, "application/json", admobError("login_failed", "Invalid email, password or client key"));
		} else if (!client)
			send(ex, 200, "application/json", admobError("client_key_invalid", "Invalid client key"));
		else if (!admobTokens.contains(param(params, "token")))
			send(ex, 200, "application/json", admobError("token_invalid", "Invalid token"));
		else if (path.equals("/v2/site/search")) {
			StringBuilder sites = new StringBuilder();
			for (String site : p.getProperty("admob.sites").split(","))
				sites.append(sites.length() == 0 ? "" : ",").append("{\"id\":\"").append(site).append("\"}");
			send(ex, 200, "application/json", "{\"data\":[" + sites + "],\"errors\":[]}");
		} else if (path.equals("/v2/site/stats")) {
			LocalDate start = LocalDate.parse(param(params, "start_date"));
			LocalDate end = LocalDate.parse(param(params, "end_date"));
			BigDecimal revenue = BigDecimal.ZERO;
			for (String site : params(params, "site_id[]"))
				revenue = revenue.add(sum(p, "admob.daily." + site, start, end));
			send(ex, 200, "application/json", "{\"data\":[{\"revenue\":\"" + revenue + "\"}],\"errors\":[]}");
		} else
			send(ex, 404, "text/plain", "not found");
	}

	static String admobError(String code, String msg) {
		return "{\"errors\":[{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}]}";
	}

	static void inmobi(HttpExchange ex, Properties p, String path, String body) throws IOException {
		String secretKey = ex.getRequestHeaders().getFirst("secretKey");
		boolean key = p.getProperty("inmobi.secretKey").equals(secretKey);
		if (path.equals("/v1.0/generatesession/generate.json")) {
			if (key && p.getProperty("inmobi.userName").equals(ex.getRequestHeaders().getFirst("userName"))
					&& p.getProperty("inmobi.password").equals(ex.getRequestHeaders().getFirst("password"))) {
				String session = UUID.randomUUID().toString();
				inmobiSessions.add(session);
				send(ex, 200, "application/json", "{\"error\":false,\"respList\":[{\"sessionId\":\"" + session
						+ "\",\"accountId\":\"" + p.getProperty("inmobi.accountId") + "\"}]}");
			} else
				send(ex, 200, "application/json", inmobiError(2001, "Invalid user name, password or secret key"));
		} else if (path.equals("/v1.0/reporting/publisher.json")) {
			String session = ex.getRequestHeaders().getFirst("sessionId");
			if (session == null || !inmobiSessions.contains(session))
				send(ex, 200, "application/json", inmobiError(1000, "Invalid session"));
			else if (!key || !p.getProperty("inmobi.accountId").equals(ex.getRequestHeaders().getFirst("accountId")))
				send(ex, 200, "application/json", inmobiError(2002, "Invalid account id or secret key"));
			else {
				Matcher m = Pattern.compile("\"timeFrame\":\"([0-9-]+):([0-9-]+)\"").matcher(body);
				if (!m.find())
					send(ex, 200, "application/json", inmobiError(3001, "Missing timeFrame"));
				else
					send(ex, 200, "application/json", "{\"error\":false,\"respList\":[{\"earnings\":"
							+ sum(p, "inmobi.daily", LocalDate.parse(m.group(1)), LocalDate.parse(m.group(2))) + "}]}");
			}
		} else
			send(ex, 404, "text/plain", "not found");
	}

	static String inmobiError(int code, String message) {
		return "{\"error\":true,\"errorList\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
	}

	static void mmedia(HttpExchange ex, Properties p, String path, String body) throws IOException {
		if (path.equals("/login/user/authenticate")) {
			if (p.getProperty("mmedia.username").equals(jsonString(body, "username"))
					&& p.getProperty("mmedia.password").equals(jsonString(body, "password"))) {
				String session = UUID.randomUUID().toString();
				mmediaSessions.put(session, UUID.randomUUID().toString().substring(0, 12));
				ex.getResponseHeaders().add("Set-Cookie", "MMSESSION=" + session + "; Path=/");
				send(ex, 200, "application/json", "{\"success\":true}");
			} else
				send(ex, 200, "application/json", "{\"success\":false}");
		} else if (path.equals("/apps/appsDashboard") || path.equals("/flexreporting/appMetrics")) {
			String effective = null;
			for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
				for (String cookie : cookies.split(";\\s*"))
					if (cookie.startsWith("MMSESSION=") && effective == null)
						effective = mmediaSessions.get(cookie.substring("MMSESSION=".length()));
			if (effective == null)
				send(ex, 200, "text/html", "<html><body>Please log in</body></html>");
			else
				send(ex, 200, "text/html", "<html><head><script>\nvar user = {\"username\":\""
						+ p.getProperty("mmedia.username") + "\",\"password\":\"" + effective
						+ "\"};\n</script></head><body>Apps dashboard</body></html>");
		} else if (path.equals("/SolutionsWS//servlet/AdvRepExcelExport")) {
			if (!"https://tools.mmedia.com".equals(ex.getRequestHeaders().getFirst("Origin")))
				send(ex, 403, "text/plain", "Forbidden");
			else if (!p.getProperty("mmedia.username").equals(param(body, "username"))
					|| !mmediaSessions.containsValue(param(body, "password")))
				send(ex, 200, "text/plain", "Invalid login");
			else {
				BigDecimal revenue = sum(p, "mmedia.daily", LocalDate.parse(param(body, "startDate"), US_DATE),
						LocalDate.parse(param(body, "endDate"), US_DATE));
				send(ex, 200, "text/csv", "\"Date\",\"App\",\"Requests\",\"Impressions\",\"Clicks\",\"CTR\",\"Revenue\"\n"
						+ "\"TOTAL\",\"\",\"\",\"\",\"\",\"\",\"$" + String.format(Locale.US, "%,.2f", revenue) + "\"\n");
			}
		} else
			send(ex, 404, "text/plain", "not found");
	}

	static void acra(HttpExchange ex, Properties p, String path, String body) throws IOException {
		String login = p.getProperty("acra.login") + ":" + p.getProperty("acra.password");
		String expected = "Basic " + Base64.getEncoder().encodeToString(login.getBytes(UTF_8));
		if (!path.equals("/acrareport"))
			send(ex, 404, "text/plain", "not found");
		else if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"acra\"");
			send(ex, 401, "text/plain", "Unauthorized");
		} else {
			System.out.println("crash report " + param(body, "REPORT_ID") + " from " + param(body, "PACKAGE_NAME")
					+ ":\n" + param(body, "STACK_TRACE"));
			send(ex, 200, "text/plain", "OK");
		}
	}

	/** The amounts of key over the days from start to end, both included. */
	static BigDecimal sum(Properties p, String key, LocalDate start, LocalDate end) {
		BigDecimal total = BigDecimal.ZERO;
		for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1))
			total = total.add(new BigDecimal(p.getProperty(key + "." + day, p.getProperty(key, "0"))));
		return total;
	}

	static String report(BigDecimal amount) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response status=\"ok\"><report><statistics><total_earnings>"
				+ "<amount>" + amount + "</amount><currency>USD</currency></total_earnings></statistics></report></response>";
	}

	static String xmlError(String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response status=\"error\"><error>" + message + "</error></response>";
	}

	/** Every value of name in a form-encoded string. */
	static List<String> params(String form, String name) {
		List<String> values = new ArrayList<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (URLDecoder.decode(kv[0], UTF_8).equals(name))
				values.add(kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return values;
	}

	static String param(String form, String name) {
		List<String> values = params(form, name);
		return values.isEmpty() ? "" : values.get(0);
	}

	static String jsonString(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
				gzip.write(bytes);
			}
			bytes = out.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
