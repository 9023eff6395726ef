/*
 * Sends account and photo requests to a web service and turns each reply into a numeric result
 * code. Each public request method records a request type and starts a RequestTask. The task's
 * background thread calls runRequest, which sends either a form POST to a service method or, for
 * uploads, a multipart POST built by uploadPhoto. When the task finishes, parseResponse reads the
 * reply XML into a code and keeps its text in lastMessage, which the task hands to an attached
 * ResultListener through the Handler. The token and the Context are static and shared by all
 * instances: the token is set by a successful login or register and sent with later requests, and
 * the Context must be stored by hasSavedAccount or isRegisterLater before setRegisterLater or a
 * successful login runs.
 */
package com.application.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.application.callbacks.ResultListener;

public final class PhotoShareClient
{

	/**
	 * Text of the last parsed reply, read by PostExecuteNotifier: the trimmed <string> content, or
	 * the <exception> content when the reply matched none of the current type's rules.
	 */
	String lastMessage;
	/**
	 * Kept from register or login so RequestTask can write them to the ACCOUNTEMAIL and
	 * ACCOUNTPASS files once the reply yields code 1.
	 */
	String email;
	String password;
	/**
	 * Selects both the form built in runRequest and the rules in parseResponse: 0 Register, 1
	 * Login, 2 GetPhotoHtml, 3 GetLatestPhotoHtml, 4 Upload, 5 GetPhotoUrl, 6 GetPhotoInfo, 7
	 * Delete. Both read this field when the task runs, so a new request must not start on the same
	 * client until the previous one has reported its result.
	 */
	int requestType;
	/**
	 * Set to 2 by RequestTask before a request runs and to parseResponse's code afterwards; stays
	 * 0 until the first request.
	 */
	int resultCode = 0;
	ResultListener listener;
	/**
	 * Created in attachListener; both notifiers are posted through it, and RequestTask posts
	 * nothing while it or listener is null.
	 */
	Handler handler;
	/**
	 * Static, so all instances share one session token; parseResponse stores it from a successful
	 * login or register reply, and the other requests send it as strToken.
	 */
	public static String token = null;
	/**
	 * Set by hasSavedAccount and isRegisterLater; setRegisterLater and the account file writes in
	 * RequestTask use it.
	 */
	static Context context;

	
	/**
	 * Wraps failure text in the <exception> element that parseResponse falls back to when a type's
	 * rules give no code.
	 */
	private String errorFormat =
	"<?xml version=\"1.0\" encoding=\"utf-8\"?><exception>%s</exception>";

	

	public static boolean hasSavedAccount(Context c)
	{
		context = c;
		// Both files are written together by RequestTask after a reply with code 1, so either both
		// exist or a write failed partway.
		return c.getFileStreamPath("ACCOUNTEMAIL").exists() && 
				c.getFileStreamPath("ACCOUNTPASS").exists();
	}

	public static boolean hasToken()
	{
		return token != null;
	}
	
	
	public final int getRequestType()
	{
		return requestType;
	}

	public final int getResultCode()
	{
		return resultCode;
	}

	public final void attachListener(ResultListener resultListener)
	{
		listener = resultListener;
		// new Handler() binds to the calling thread's Looper, so results are delivered on the
		// thread that attached the listener, and that thread must have a Looper.
		handler = new Handler();
	}

	public final void detachListener()
	{
		listener = null;
		// With these null the task still runs and stores resultCode, but posts no notifications.
		handler = null;
	}

	/**
	 * Joins all lines with their line terminators removed, decoding with the platform default
	 * charset, and closes the reader, which also closes the stream.
	 */
	private static String readStream(InputStream is) throws IOException
	{
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(is));
		String line = bufferedReader.readLine();
		for (; line != null; line = bufferedReader.readLine()) {
			stringBuilder.append(line);
		}
		bufferedReader.close();
		return stringBuilder.toString();
	}

	
    /**
     * Sends a multipart/form-data POST to Upload.aspx and returns the response body joined into
     * one line, or an empty string when the photo file is missing or any exception is thrown (the
     * exception is logged). Parts go in this order: strToken, strCaption, strPhotoID, the photo
     * file, then, when audioFileName names an existing file, strAudioId and the audio file.
     */
    private static String uploadPhoto(String token, String photoId,
            String caption, String photoFileName, String audioFileName) {
            String serverURL = ServerConfig.baseUrl + ServerConfig.servicePath + "/Upload.aspx";
            String responseFromServer = "";

            File sourceFile = new File(photoFileName);
            // Returns before any connection is opened.
            if (!sourceFile.exists()) {
                    Log.e("uploadHttp",
                                    "Source File Does not exist");
                    return responseFromServer;
            }

            // Dashes plus a 14-digit timestamp; the server splits the body on this value, so it
            // must not appear inside any part.
            final String boundary = "---------------------------"
                            + new SimpleDateFormat("yyyyMMddHHmmss")
                                            .format(new Date());
            final String newLine = "\r\n";
            final String twoHyphens = "--";
            // Used both as the strAudioId field value and as the name of the audio file part,
            // tying the field to the part.
            String audioFieldKey = UUID.randomUUID().toString();

            try {
                    FileInputStream fis = new FileInputStream(sourceFile);

                    URL url = new URL(serverURL);
                    HttpURLConnection connection = (HttpURLConnection) url
                                    .openConnection();

                    // Allow Inputs & Outputs
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    connection.setRequestProperty("Content-Type",
                                    "multipart/form-data;boundary=" + boundary);

                    // getOutputStream connects, so every request property must be set before this
                    // call.
                    DataOutputStream dos = new DataOutputStream(
                                    connection.getOutputStream());

                    // The body starts with CRLF; each value is followed by CRLF --boundary CRLF,
                    // which closes that part and opens the next.
                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);
                    String fieldKey = "strToken";
                    String contentDisposition = "Content-Disposition: form-data; ";
                    String name = "name=\"" + fieldKey + "\"";
                    dos.writeBytes(contentDisposition + name + newLine + newLine
                                    + token);
                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);

                    fieldKey = "strCaption";
                    name = "name=\"" + fieldKey + "\"";
                    dos.writeBytes(contentDisposition + name + newLine + newLine
                                    + caption);
                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);

                    String postValueKey = "strPhotoID";
                    dos.writeBytes(contentDisposition + "name=\"" + postValueKey
                                    + "\"" + newLine + newLine + photoId);
                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);

                    // The photo part is named by the photoId value itself, with the full local
                    // path as its filename.
                    dos.writeBytes(contentDisposition + "name=\"" + photoId + "\""
                                    + "; filename=\"" + photoFileName + "\"" + newLine
                                    + "Content-Type: image/gif" + newLine + newLine);

                    // create a buffer of maximum size
                    int bufferSize = 1 * 1024 * 1024;
                    int bytesAvailable = fis.available();
                    int maxBufferSize = 1024 * 1024 * 1;
                    // The buffer is sized once from the bytes available at the start, capped at 1
                    // MiB; later reads ask for min(available, 1 MiB).
                    int photoBufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[photoBufferSize];

                    // read file and write it into form...
                    int bytesRead = fis.read(buffer, 0, photoBufferSize);

                    // Example: a 2.5 MiB photo gets a 1 MiB buffer and reads of 1, 1 and 0.5 MiB;
                    // then available is 0, the read asks for 0 bytes and returns 0, and the loop
                    // ends.
                    while (bytesRead > 0) {
                            dos.write(buffer, 0, bytesRead);
                            bytesAvailable = fis.available();
                            photoBufferSize = Math.min(bytesAvailable, maxBufferSize);
                            bytesRead = fis.read(buffer, 0, photoBufferSize);

                    }
                    fis.close();

                    // Ends the photo data and writes a boundary line that either opens the audio
                    // fields or is the last line of the body.
                    dos.writeBytes(newLine);
                    dos.writeBytes(twoHyphens + boundary + newLine);

                    // With a null or nonexistent audio path, the body ends after the photo part.
                    if (audioFileName != null) {
                            File audioFile = new File(audioFileName);
                            if (audioFile.exists()) {
                                    fieldKey = "strAudioId";
                                    name = "name=\"" + fieldKey + "\"";
                                    dos.writeBytes(contentDisposition + name + newLine
                                                    + newLine + audioFieldKey);
                                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);

                                    fieldKey = audioFieldKey;
                                    dos.writeBytes(contentDisposition + "name=\""
                                                    + fieldKey + "\"" + "; filename=\""
                                                    + audioFileName + "\"" + newLine
                                                    + "Content-Type: audio/wave" + newLine
                                                    + newLine);
                                    // audio file part
                                    FileInputStream audioInputStream = new FileInputStream(
                                                    audioFile);
                                    // Same sizing and read loop as the photo part, with its own
                                    // buffer.
                                    bytesAvailable = audioInputStream.available();
                                    bufferSize = Math.min(bytesAvailable, maxBufferSize);

                                    byte[] bufferAudio = new byte[bufferSize];

                                    bytesRead = audioInputStream.read(bufferAudio, 0,
                                                    bufferSize);

                                    while (bytesRead > 0) {

                                            // write the bytes read from inputstream
                                            dos.write(bufferAudio, 0, bytesRead);
                                            bytesAvailable = audioInputStream
                                                            .available();
                                            bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                            bytesRead = audioInputStream.read(bufferAudio,
                                                            0, bufferSize);

                                    }

                                    audioInputStream.close();
                                    dos.writeBytes(newLine);
                                    dos.writeBytes(twoHyphens + boundary + newLine);

                            }
                    }

                    // Reading the input stream sends the body and waits for the reply; an error
                    // status makes getInputStream throw an IOException, which the catch below
                    // logs, leaving the result empty.
                    InputStream is = connection.getInputStream();
                    responseFromServer = readStream(is);
                    dos.flush();
                    dos.close();
            } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.e("Upload file to server",
                                    "error: " + e.getMessage(), e);
            } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Upload file to server Exception",
                                    "Exception : " + e.getMessage(), e);
            }

            return responseFromServer;
    }
	
	
	public static boolean isRegisterLater(Context c)
	{
		context = c;
		// Reads the flag from the private PREFS_NAME preferences, false when never set; c is also
		// stored as the static context for later calls.
		SharedPreferences settings = 
						context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		return settings.getBoolean("registerLater", false);
	}
	
	public static void setRegisterLater()
	{
		// Uses the context stored by an earlier hasSavedAccount or isRegisterLater call.
		SharedPreferences settings = 
				context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("registerLater", true);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Maps a reply to a result code by requestType: the trimmed text of the first <string> element
	 * is matched against that type's rules, and if none sets a code, the first <exception> element
	 * decides between 8, 9 and -1. Any exception during parsing or matching yields -1. The text
	 * last read is left in lastMessage.
	 */
	final int parseResponse(String responseXml)
	{
		int code = 0;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		String message = "";
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(responseXml));
			Document document = builder.parse(source);
			// 1 = ok
			// 2 = request in progress
			// 3 = account already exists
			// 4 = nullpointer
			// 5 = account doesn't exist
			// 6 = invalid password
			// 7 = exception
			// 8 = connectivity, timeout
			// 9 = outofmemory
			// 10 = download link
			// 11 = download link bad
			// 12 = regular link
			// 13 = regular bad link
			// 14 = upload link
			// 15 = upload bad link
			// 21 = delete ok
			// 22 = bad delete
		final NodeList stringNodes =
							document.getElementsByTagName("string");
		// With no <string> element, message stays empty; types 0 and 1 match no rule for empty
		// text and fall to the <exception> lookup, while the other types map it to their failure
		// code.
		final Element node = (Element) stringNodes.item(0);
		
		if (node != null) {
			Node child = node.getFirstChild();
			// An element with no child text makes child null; the resulting exception is caught
			// below and gives -1.
			message = child.getNodeValue().trim();
		}
		
		if (this.requestType == 1) {
			// A token is recognised by shape: splitting on '-' must give exactly five pieces, as
			// a-b-c-d-e does. split drops trailing empty pieces, so a-b-c-d- gives four and is not
			// a token. A match also stores the text as the shared token.
			String[] tokens = message.split("-");
			if (tokens.length == 5) {
				code = 1;
				token = message;
			} else if (message.startsWith("ERROR_CREDENTIALS")) {
				code = 5;
			} else if (message.startsWith(
							"EXCEPTION: Object reference not set to an instance of an object")) {
				code = 4;
			}
		} else if (this.requestType == 0) {
			String[] tokens = message.split("-");
			if (tokens.length == 5) {
				code = 1;
				token = message;
			} else if (message.startsWith(
					"EXCEPTION: The username is already in use")) {
				code = 3;
			} else if (message.startsWith(
					"EXCEPTION: The password supplied is invalid")) {
				code = 6;
			} else if (message.startsWith("EXCEPTION:")) {
				code = 7;
			}
		} else if (this.requestType == 4) {
			// Any text starting with http counts as a successful upload (14); everything else
			// gives 15, including empty text.
			if (message.startsWith("http")) {
				code = 14;
			} else {
				code = 15;
			}
		} else if (this.requestType == 2) {
			// A link counts only if it starts with http and has text after its last '/': for a
			// 20-character link whose last '/' is at index 12, index becomes 13 < 20, giving code
			// 10. A link ending in '/' gives index equal to length and code 11. With no '/' at
			// all, index is 0, which passes for any non-empty text.
			int length = message.length();
			int index = message.lastIndexOf("/") + 1;
			if (message.startsWith("http")) {
				if (index < length) {
					code = 10;
				} else {
					code = 11;
				}
			} else {
				code = 11;
			}
		} else if (this.requestType == 3) {
			// Same link test as type 2, giving 12 or 13.
			int length = message.length();
			int index = message.lastIndexOf("/") + 1;
			if (message.startsWith("http")) {
				if (index < length) {
					code = 12;
				} else {
					code = 13;
				}
			} else {
				code = 13;
			}
		} else if (this.requestType == 5) {
			// Same link test as type 2, giving 16 or 17.
			int length = message.length();
			int index = message.lastIndexOf("/") + 1;
			if (message.startsWith("http")) {
				if (index < length) {
					code = 16;
				} else {
					code = 17;
				}
			} else {
				code = 17;
			}
		} else if (this.requestType == 6) {
			// The exact ERROR_PHOTO_ID_NON_EXISTENT text is checked before the ERROR prefix, which
			// would otherwise map it to 20; text that is not empty and starts with neither ERROR
			// nor EXCEPTION counts as photo info (18).
			if (message.contentEquals("ERROR_PHOTO_ID_NON_EXISTENT")) {
				code = 19;
			} else if(message.contentEquals("")) {
				code = 20;
			} else if(message.startsWith("ERROR")) {
				code = 20;
			} else if(message.startsWith("EXCEPTION")) {
				code = 20;
			}

			else {
				code = 18;
			}
		} else if (this.requestType == 7) {
			// Only text starting with OK counts as deleted.
			if (message.startsWith("OK")) {
				code = 21;
			} else {
				code = 22;
			}
		}

		// Reached only when the type's rules left code at 0: types 0 and 1 with an unrecognised
		// message, or a type outside 0 to 7. With no <exception> element, error is null and the
		// resulting exception gives -1.
		if (code == 0) {
			final NodeList errorInfo =
					document.getElementsByTagName("exception");
			final Element error = (Element) errorInfo.item(0);
			Node child = error.getFirstChild();
			message = child.getNodeValue().trim();
			// Empty exception text is treated like CONNECTIVITY_ERROR; both give 8.
			if (message.compareTo("CONNECTIVITY_ERROR") == 0) {
				code = 8;
			} else if (message.compareTo("") == 0) {
				code = 8;
			} else if (message.compareTo("OutOfMemoryError") == 0) {
				code = 9;
			} else {
				code = -1;
			}
		}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			code = -1;
		} catch (SAXException e) {
			e.printStackTrace();
			code = -1;
		} catch (IOException e) {
			e.printStackTrace();
			code = -1;
		}catch (Exception e) {
			e.printStackTrace();
			code = -1;
		}

		this.lastMessage = message;
		return code;
	}

	public final int register(String email, String password,
			String strNames, String strScreenName,
			String strFirstName, String strSurName, String strSex,
			String year, String strCountry)
	{
		// Stores the credentials for RequestTask's file write, sets type 0 and starts the task.
		// The 0 returned comes at once and says nothing about the outcome, which arrives through
		// the listener and resultCode. The nine params follow the order runRequest reads by index.
		this.email = email;
		this.password = password;
		this.requestType = 0;
		final RequestTask requestTask = new RequestTask(this);
		final String[] params = {
				email, password, strNames, strScreenName, strFirstName,
				strSurName, strSex, year, strCountry };
		requestTask.execute(params);
		
		return 0;
	}

	
	/**
	 * Same flow as register with type 1; only email and password are sent.
	 */
	public final int login(String email, String password)
	{
		this.email = email;
		this.password = password;
		this.requestType = 1;
		final RequestTask requestTask = new RequestTask(this);
		final String[] params = { email, password };
		requestTask.execute(params);
				
		return 0;
	}

	/**
	 * Type 6, sent with the shared token; the reply text ends up in lastMessage.
	 */
	public final int requestPhotoInfo(String photoId)
	{
		this.requestType = 6;
		final RequestTask requestTask = new RequestTask(this);
		final String[] params = { photoId };
		requestTask.execute(params);
		
		return 0;
	}

	/**
	 * Type 5; the link is judged by the test in parseResponse and kept in lastMessage.
	 */
	public final int requestPhotoUrl(String photoId)
	{
		this.requestType = 5;
		final RequestTask requestTask = new RequestTask(this);
		final String[] params = { photoId };
		requestTask.execute(params);
		
		return 0;
	}
	/**
	 * Type 3 sends only the token, so params is empty.
	 */
	public final int requestLatestPhotoHtml()
	{
		this.requestType = 3;
		final RequestTask requestTask = new RequestTask(this);
		final String[] params = {};
		requestTask.execute(params);
		
		return 0;
	}
	/**
	 * Type 4; runRequest passes the four params to uploadPhoto in this order, and a null
	 * audioFileName uploads the photo alone.
	 */
	public final int upload(String photoId, String caption, String photoFileName, String audioFileName)
	{
		this.requestType = 4;
		final RequestTask requestTask = new RequestTask(this);
		final String[] params = { photoId, caption, photoFileName, audioFileName };
		requestTask.execute(params);
		
		return 0;
	}
	/**
	 * Type 7; success is a reply starting with OK.
	 */
	public final int deletePhoto(String photoId)
	{
		this.requestType = 7;
		final RequestTask requestTask = new RequestTask(this);
		final String[] params = { photoId };
		requestTask.execute(params);
		
		return 0;
	}
	/**
	 * Runs on the task's background thread. It builds the form fields for requestType from params
	 * by position, POSTs them URL-encoded as UTF-8 to the service method named by methodName, and
	 * returns the reply body; uploads skip the form and use uploadPhoto. An Exception or
	 * OutOfMemoryError is returned as errorFormat XML instead of being thrown, so parseResponse
	 * receives error text.
	 */
	protected final String runRequest(String... params)
	{		
		String methodName = null;
		String result;
		final List<NameValuePair> nameValuePairs =
				new ArrayList<NameValuePair>();

		try {
		switch (this.requestType) {
		case 0:
			nameValuePairs.add(new BasicNameValuePair("strEmail", params[0]));
			nameValuePairs.add(new BasicNameValuePair("strPass", params[1]));
			nameValuePairs.add(new BasicNameValuePair("strName", params[2]));
			nameValuePairs.add(
					new BasicNameValuePair("strScreenName", params[3]));
			nameValuePairs.add(
					new BasicNameValuePair("strFirstName", params[4]));
			nameValuePairs.add(
					new BasicNameValuePair("strLastName", params[5]));
			nameValuePairs.add(new BasicNameValuePair("strSex", params[6]));
			nameValuePairs.add(
					new BasicNameValuePair("strAgeGroup", params[7]));
			nameValuePairs.add(
					new BasicNameValuePair("strCountry", params[8]));

			methodName = "Register";
			break;
		case 1:
			nameValuePairs.add(new BasicNameValuePair("strEmail", params[0]));
			nameValuePairs.add(new BasicNameValuePair("strPass", params[1]));

			methodName = "Login";
			break;
		case 2:
			// strToken carries the shared static token from the last successful login or register.
			nameValuePairs.add(new BasicNameValuePair("strToken", token));
			nameValuePairs.add(new BasicNameValuePair("strPhotoId", params[0]));

			methodName = "GetPhotoHtml";
			break;
		case 3:
			nameValuePairs.add(new BasicNameValuePair("strToken", token));

			methodName = "GetLatestPhotoHtml";
			break;
		case 4:
			methodName = "Upload";
			break;
		case 5:
			nameValuePairs.add(new BasicNameValuePair("strToken", token));
			nameValuePairs.add(new BasicNameValuePair("strPhotoId", params[0]));

			methodName = "GetPhotoUrl";
			break;
		case 6:
			nameValuePairs.add(new BasicNameValuePair("strToken", token));
			nameValuePairs.add(new BasicNameValuePair("strPhotoId", params[0]));

			methodName = "GetPhotoInfo";
			break;
		case 7:
			nameValuePairs.add(new BasicNameValuePair("strToken", token));
			nameValuePairs.add(new BasicNameValuePair("strPhotoId", params[0]));

			methodName = "Delete";
			break;
		}
			// Only case 4 assigns the "Upload" literal, and equal string literals are the same
			// interned object, so this reference comparison picks the upload path for type 4.
			if(methodName == "Upload") {
				result = uploadPhoto(token, params[0], params[1], params[2], params[3]);
			} else {
	            final HttpClient httpClient = new DefaultHttpClient();
	            final HttpPost httpPost = new HttpPost(ServerConfig.baseUrl + ServerConfig.servicePath +
	            					"/Photoshare.asmx/" + methodName );
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, 
	            									"UTF-8"));
	            
	            final HttpResponse response = httpClient.execute(httpPost);
	            result = EntityUtils.toString(response.getEntity());

			}            
            
            Log.d("runURL", "response " + result);
		} catch(Exception e) {
			// Putting the exception text into errorFormat lets parseResponse read it from the
			// <exception> element.
			result = String.format(this.errorFormat, e.toString());
		}catch(OutOfMemoryError memOut) {
			result = String.format(this.errorFormat, memOut.toString());
		}

		return result;
	}
}
