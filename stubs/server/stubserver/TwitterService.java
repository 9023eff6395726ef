/*
 * Stand-in for Twitter's API as twitter4j 4.0.7 calls it for the app, served under /twitter/:
 * OAuth 1.0a request token, authorize page, access token, and the REST calls
 * account/verify_credentials.json, users/show.json and statuses/update.json in the JSON shapes
 * twitter4j parses. A plain sign-in: signatures are not checked, and the authorize page signs in the
 * one user (USER_ID, SCREEN_NAME, NAME) at once. Posted statuses are kept for the run to read.
 */
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public final class TwitterService
{
	static final String PREFIX = "/twitter/";

	public static final long USER_ID = 1001;
	public static final String SCREEN_NAME = "stub_user";
	public static final String NAME = "Stub User";

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final StubServer server;
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();	// token -> secret, callback, verifier
	private final Set<String> accessTokens = new HashSet<String>();
	private final List<String> statuses = new ArrayList<String>();

	TwitterService(StubServer server)
	{
		this.server = server;
	}

	/** The texts of the posted statuses, oldest first. */
	public List<String> statuses()
	{
		synchronized (server) {
			return new ArrayList<String>(statuses);
		}
	}

	void handle(HttpExchange exchange, String path) throws IOException
	{
		Map<String, String> params = StubServer.params(exchange);
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = OAUTH_PARAM.matcher(header);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}

		if (path.equals("oauth/request_token")) {
			String token = newSecret();
			requestTokens.put(token, new String[] { newSecret(), params.get("oauth_callback"), newSecret() });
			StubServer.sendText(exchange, 200, "text/html", "oauth_token=" + token + "&oauth_token_secret="
					+ requestTokens.get(token)[0] + "&oauth_callback_confirmed=true");
		} else if (path.equals("oauth/authorize") || path.equals("oauth/authenticate")) {
			String token = params.get("oauth_token");
			String[] request = requestTokens.get(token);
			if (request == null) {
				StubServer.sendText(exchange, 401, "text/html", "<html><body>Invalid request token.</body></html>");
			} else if (request[1] == null || request[1].equals("oob")) {
				StubServer.sendText(exchange, 200, "text/html", "<html><body>Signed in as @" + SCREEN_NAME
						+ ". PIN: <code>" + request[2] + "</code></body></html>");
			} else {
				String link = StubServer.escapeXml(request[1] + (request[1].contains("?") ? "&" : "?")
						+ "oauth_token=" + token + "&oauth_verifier=" + request[2]);
				StubServer.sendText(exchange, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0;url="
						+ link + "\"></head><body>Signed in as @" + SCREEN_NAME + ". <a href=\"" + link
						+ "\">Continue</a></body></html>");
			}
		} else if (path.equals("oauth/access_token")) {
			String[] request = requestTokens.get(params.get("oauth_token"));
			if (request == null || !request[2].equals(params.get("oauth_verifier"))) {
				StubServer.sendText(exchange, 401, "text/plain", "Invalid request token or verifier.");
				return;
			}
			requestTokens.remove(params.get("oauth_token"));
			String token = USER_ID + "-" + newSecret();
			accessTokens.add(token);
			StubServer.sendText(exchange, 200, "text/html", "oauth_token=" + token + "&oauth_token_secret="
					+ newSecret() + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
		} else if (!accessTokens.contains(params.get("oauth_token"))) {
			error(exchange, 401, 89, "Invalid or expired token.");
		} else if (path.equals("1.1/account/verify_credentials.json")) {
			StubServer.sendText(exchange, 200, "application/json", userJson());
		} else if (path.equals("1.1/users/show.json")) {
			if (SCREEN_NAME.equalsIgnoreCase(params.get("screen_name"))
					|| String.valueOf(USER_ID).equals(params.get("user_id"))) {
				StubServer.sendText(exchange, 200, "application/json", userJson());
			} else {
				error(exchange, 404, 50, "User not found.");
			}
		} else if (path.equals("1.1/statuses/update.json") && params.get("status") != null) {
			statuses.add(params.get("status"));
			// Status ids here are 1, 2, 3 and so on by post count, unlike Twitter's large
			// snowflake ids, and any text is stored with no length limit, and a repeated text is
			// accepted again, where Twitter rejects over-long or duplicate statuses.
			long id = statuses.size();
			StubServer.sendText(exchange, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id
					+ "\",\"created_at\":\"" + date(new Date()) + "\",\"text\":"
					+ StubServer.jsonString(params.get("status")) + ",\"source\":\"web\",\"truncated\":false,"
					+ "\"favorited\":false,\"retweeted\":false,\"user\":" + userJson() + "}");
		} else {
			error(exchange, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private String userJson()
	{
		// Follower, friend and favourite counts are fixed at 0 and created_at never changes, while
		// statuses_count counts only statuses posted here this run; Twitter returns the account's
		// real figures and many more fields.
		return "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":" + StubServer.jsonString(NAME)
				+ ",\"screen_name\":" + StubServer.jsonString(SCREEN_NAME)
				+ ",\"created_at\":\"Mon Jan 02 10:00:00 +0000 2012\",\"protected\":false,\"verified\":false,"
				+ "\"followers_count\":0,\"friends_count\":0,\"favourites_count\":0,\"statuses_count\":"
				+ statuses.size() + ",\"lang\":\"en\"}";
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException
	{
		StubServer.sendText(exchange, status, "application/json", "{\"errors\":[{\"code\":" + code
				+ ",\"message\":" + StubServer.jsonString(message) + "}]}");
	}

	private static String date(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static String newSecret()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
}
