/*
 * Stand-in for the photo-share web service that PhotoShareClient calls: form posts to
 * <servicePath>/Photoshare.asmx/<Method> answered with <string>...</string> XML, the multipart
 * <servicePath>/Upload.aspx (any servicePath is accepted), and the pages /danz/<photoId>.html and
 * images /danz/<photoId>.gif it links to. Accounts, tokens and uploads are kept in memory.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public final class PhotoShareService
{
	public static final class Account
	{
		public final String email;
		public final String password;
		/** The Register form as posted (strName, strScreenName, strFirstName, ...). */
		public final Map<String, String> form;

		Account(Map<String, String> form)
		{
			this.email = form.get("strEmail");
			this.password = form.get("strPass");
			this.form = form;
		}
	}

	public static final class Upload
	{
		public final String photoId;
		public final String owner;
		public final String caption;
		public final byte[] gif;
		/** null when the upload carried no sound track. */
		public final byte[] audio;

		Upload(String photoId, String owner, String caption, byte[] gif, byte[] audio)
		{
			this.photoId = photoId;
			this.owner = owner;
			this.caption = caption;
			this.gif = gif;
			this.audio = audio;
		}
	}

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final StubServer server;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, String> tokens = new HashMap<String, String>();	// token -> e-mail
	private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();	// oldest first

	PhotoShareService(StubServer server)
	{
		this.server = server;
	}

	/** Accounts by e-mail. */
	public Map<String, Account> accounts()
	{
		synchronized (server) {
			return new LinkedHashMap<String, Account>(accounts);
		}
	}

	/** Uploads by photo id, oldest first. */
	public Map<String, Upload> uploads()
	{
		synchronized (server) {
			return new LinkedHashMap<String, Upload>(uploads);
		}
	}

	/** The page URL handed out for a photo. */
	public String pageUrl(String photoId)
	{
		return server.baseUrl() + "/danz/" + photoId + ".html";
	}

	/** The image URL handed out for a photo. */
	public String photoUrl(String photoId)
	{
		return server.baseUrl() + "/danz/" + photoId + ".gif";
	}

	void handle(HttpExchange exchange, String path) throws IOException
	{
		int method = path.lastIndexOf("/Photoshare.asmx/");
		if (path.endsWith("/Upload.aspx")) {
			answer(exchange, upload(exchange));
		} else if (method >= 0) {
			String result = call(path.substring(method + "/Photoshare.asmx/".length()),
					StubServer.params(exchange));
			if (result == null) {
				StubServer.sendText(exchange, 404, "text/plain", "Unknown web method");
			} else {
				answer(exchange, result);
			}
		} else if (path.startsWith("/danz/")) {
			page(exchange, path.substring("/danz/".length()));
		} else {
			StubServer.sendText(exchange, 404, "text/plain", "Not found");
		}
	}

	private static void answer(HttpExchange exchange, String result) throws IOException
	{
		StubServer.sendText(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<string xmlns=\"http://tempuri.org/\">" + StubServer.escapeXml(result) + "</string>");
	}

	private String call(String method, Map<String, String> form)
	{
		if (method.equals("Register")) {
			return register(form);
		} else if (method.equals("Login")) {
			Account account = accounts.get(form.get("strEmail"));
			if (account == null) {
				return "EXCEPTION: Object reference not set to an instance of an object.";
			}
			if (!account.password.equals(form.get("strPass"))) {
				return "ERROR_CREDENTIALS";
			}
			return newToken(account.email);
		} else if (method.equals("GetLatestPhotoHtml")) {
			String latest = null;
			for (String photoId : uploads.keySet()) {
				latest = photoId;
			}
			return latest == null ? "ERROR_PHOTO_ID_NON_EXISTENT" : pageUrl(latest);
		}
		if (!Arrays.asList("GetPhotoUrl", "GetPhotoHtml", "GetPhotoInfo", "Delete").contains(method)) {
			return null;
		}
		String email = tokens.get(form.get("strToken"));
		if (email == null) {
			return "ERROR_CREDENTIALS";
		}
		Upload upload = uploads.get(form.get("strPhotoId"));
		if (upload == null) {
			return "ERROR_PHOTO_ID_NON_EXISTENT";
		}
		if (method.equals("GetPhotoUrl")) {
			return photoUrl(upload.photoId);
		} else if (method.equals("GetPhotoHtml")) {
			return pageUrl(upload.photoId);
		} else if (method.equals("GetPhotoInfo")) {
			return "{\"Caption\":" + StubServer.jsonString(upload.caption) + "}";
		}
		if (!upload.owner.equals(email)) {
			return "ERROR_CREDENTIALS";
		}
		uploads.remove(upload.photoId);
		return "OK";
	}

	private String register(Map<String, String> form)
	{
		String email = form.get("strEmail");
		String password = form.get("strPass");
		if (email == null || email.isEmpty()) {
			return "EXCEPTION: The E-mail supplied is invalid.";
		}
		if (accounts.containsKey(email)) {
			return "EXCEPTION: The username is already in use.";
		}
		// The default membership provider's strength rule: 7 characters, one of them not a letter or digit
		if (password == null || password.length() < 7 || password.chars().allMatch(Character::isLetterOrDigit)) {
			return "EXCEPTION: The password supplied is invalid.  Please supply a valid password value.";
		}
		accounts.put(email, new Account(new LinkedHashMap<String, String>(form)));
		return newToken(email);
	}

	private String newToken(String email)
	{
		String token = UUID.randomUUID().toString();
		tokens.put(token, email);
		return token;
	}

	private String upload(HttpExchange exchange) throws IOException
	{
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return "ERROR_NOT_MULTIPART";
		}
		Map<String, byte[]> parts = parseMultipart(StubServer.readBody(exchange),
				contentType.substring(at + "boundary=".length()).trim());
		String email = tokens.get(text(parts.get("strToken")));
		if (email == null) {
			return "ERROR_CREDENTIALS";
		}
		String photoId = text(parts.get("strPhotoID"));
		byte[] gif = photoId == null ? null : parts.get(photoId);
		if (gif == null) {
			return "ERROR_NO_PHOTO_FILE";
		}
		String audioId = text(parts.get("strAudioId"));
		byte[] audio = audioId == null ? null : parts.get(audioId);
		uploads.remove(photoId);
		uploads.put(photoId, new Upload(photoId, email, text(parts.get("strCaption")), gif, audio));
		return photoUrl(photoId);
	}

	private static String text(byte[] part)
	{
		// The client writes its text fields with DataOutputStream.writeBytes: one byte per char
		return part == null ? null : new String(part, StandardCharsets.ISO_8859_1);
	}

	/** Parts by name; tolerates the client's missing closing "--" after the last boundary. */
	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary)
	{
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> delimiters = new ArrayList<Integer>();
		for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
			delimiters.add(i);
		}
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (int k = 0; k + 1 < delimiters.size(); k++) {
			int start = delimiters.get(k) + delimiter.length + 2;
			int end = delimiters.get(k + 1) - 2;
			int headers = indexOf(body, headerEnd, start);
			if (headers < 0 || headers + headerEnd.length > end) {
				continue;
			}
			Matcher name = PART_NAME.matcher(new String(body, start, headers - start, StandardCharsets.ISO_8859_1));
			if (name.find()) {
				parts.put(name.group(1), Arrays.copyOfRange(body, headers + headerEnd.length, end));
			}
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private void page(HttpExchange exchange, String file) throws IOException
	{
		int dot = file.lastIndexOf('.');
		Upload upload = dot < 0 ? null : uploads.get(file.substring(0, dot));
		String type = dot < 0 ? "" : file.substring(dot + 1);
		if (upload != null && type.equals("html")) {
			String caption = StubServer.escapeXml(String.valueOf(upload.caption));
			StubServer.sendText(exchange, 200, "text/html", "<!DOCTYPE html>\n<html><head><title>" + caption
					+ "</title></head><body><img src=\"" + upload.photoId + ".gif\" alt=\"" + caption + "\"><p>"
					+ caption + "</p>"
					+ (upload.audio == null ? "" : "<audio controls src=\"" + upload.photoId + ".wav\"></audio>")
					+ "</body></html>\n");
		} else if (upload != null && type.equals("gif")) {
			StubServer.send(exchange, 200, "image/gif", upload.gif);
		} else if (upload != null && type.equals("wav") && upload.audio != null) {
			StubServer.send(exchange, 200, "audio/wav", upload.audio);
		} else {
			StubServer.sendText(exchange, 404, "text/plain", "No such photo");
		}
	}
}
