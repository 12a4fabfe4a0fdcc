/*
 * Performs one HTTP call to the BPM server with basic authentication and returns the response
 * text. checkUser builds and opens the connection with the cached cookies and the credentials.
 * getResponseContent sends the body, reads the status and content, captures new cookies and
 * records a log entry through the bpmRestService bean. getResult wraps non-empty content in a
 * BPMResponse. An instance keeps per-call state: the start time, the status and the content.
 */
package com.melnelor.dcc.bpm.helper;

import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.bdf.util.spring.SpringContextUtil;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.bpm.adapter.BPMResponse;
import com.melnelor.dcc.bpm.adapter.Response;
import com.melnelor.dcc.bpm.service.BPMRestService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class RestApiUserCheck {
	public static String ServerRoot = GlobalProperties.getProperty(
			"ibm.bpm.host",
			String.format(GlobalProperties.getProperty("ibm.bpm.server", "127.0.0.1").indexOf("http") == -1 ? "http://%s:%s"
					: "%s:%s", GlobalProperties.getProperty("ibm.bpm.server", "127.0.0.1"),
					GlobalProperties.getProperty("ibm.bpm.port", "9080")));

	private String urlString = null;
	private String userName = null;
	private String password = null;
	private String method = null;
	private String param = null;

	private Date start = null;
	private String content = null;
	private Integer responseCode;

	public RestApiUserCheck(String url, String method) {
		// A URL containing http is used as is. Otherwise it is joined to ServerRoot, with a slash
		// added only when missing, so 'a/b' and '/a/b' both give ServerRoot + '/a/b'.
		if (url.contains("http")) {
			this.urlString = url;
		} else {
			this.urlString = ServerRoot + (url.startsWith("/") ? StringUtil.getEmpty() : "/") + url;
		}
		this.method = method;
		// The credentials default to the admin properties, and the four- and five-argument
		// constructors overwrite them.
		this.userName = getAdminUserName();
		this.password = getAdminPassWord();
	}

	public RestApiUserCheck(String url, String method, String param) {
		this(url, method);
		this.param = param;
	}

	public RestApiUserCheck(String url, String method, String userName, String passWord) {
		this(url, method);
		this.userName = userName;
		this.password = passWord;
	}

	public RestApiUserCheck(String url, String method, String userName, String passWord,
			String param) {
		this(url, method, userName, passWord);
		this.param = param;
	}

	public HttpURLConnection checkUser() {
		try {
			// Returns null without connecting when the URL, the credentials or the method are
			// missing, for example when the admin properties are unset.
			if (this.urlString == null || this.userName == null || this.password == null ||
					this.method == null) {
				return null;
			}

			URL url = new URL(this.urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Output must be enabled before connecting so that a body can be written later.
			if (method.equalsIgnoreCase("POST") || StringUtil.isNotEmpty(this.param)) {
				connection.setDoOutput(true); // 需要输出
			}
			connection.setRequestMethod(method); // 设置请求方式

			String str = userName + ":" + password;
			String encodedCredential = EncodeConvert.Base64EncodeUTF8ToGBK(str);

			// Cookies cached for this user name are sent along with the Basic credentials.
			BPMRestCookieManager.loadCookie(this, connection);
			connection.setRequestProperty("Authorization", "Basic " + encodedCredential);

			// start records when the request went out and is exposed through getStart.
			start = new Date();
			connection.connect(); // 建立连接
			return connection;
		} catch (MalformedURLException e) {
			Loggers.error(this, e);
			return null;
		} catch (IOException e) {
			Loggers.error(this, e);
			return null;
		}
	}

	public String getResponseContent() {
		HttpURLConnection connection = null;
		PrintWriter out = null;
		InputStream in = null;
		if ((connection = checkUser()) != null) {
			try {
				if (this.param != null && !this.param.trim().equals(StringUtil.getEmpty())) {
					out = new PrintWriter(connection.getOutputStream());
					out.print(this.param);
					out.flush();
				}
				// Reading the status sends the request. Cookies are captured right after it, so
				// error responses also refresh the cache.
				setResponseCode(connection.getResponseCode());
				BPMRestCookieManager.setCookie(this, connection);
				// Only 200 reads the normal stream. 400, 401, 403, 414 and 500 read the error
				// stream, or fall back to 'Status:' plus the code. Any other code leaves content
				// as it was.
				if (getResponseCode() == 200) {
					in = connection.getInputStream();
					setContent(readerBufferToString(in));
				} else if (getResponseCode() == 500 || getResponseCode() == 401 ||
						getResponseCode() == 403 || getResponseCode() == 400) {
					in = connection.getErrorStream();
					if (in != null) {
						setContent(readerBufferToString(in));
					} else {
						setContent("Status:" + getResponseCode());
					}
				} else if (getResponseCode() == 414) { // uri too long
					in = connection.getErrorStream();
					setContent(in != null ? readerBufferToString(in) : "Status:" + getResponseCode());
				} else if (getResponseCode() == 303) { // 重定向
					// A 303 is followed by running the whole call again against the Location URL,
					// with the same credentials and body.
					String newUrl = connection.getHeaderField("Location"); // 获得新的URL
					setUrlString(newUrl);
					return getResponseContent();
				}
			} catch (IOException e1) {
				Loggers.error(e1);
				return null;
			} finally {
				// The log entry is written even when reading fails, and once per nested call when
				// a redirect was followed.
				if (GlobalProperties.getProperty("bpm.rest.log.enable", "true").equals("true")) {
					((BPMRestService) SpringContextUtil.getBean("bpmRestService"))
							.saveLog(this);
				}
				// The body is cleared so that a later call on this instance sends none unless it
				// is set again.
				param = StringUtil.getEmpty();
				try {
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
					Loggers.error(this, ex);
				}
			}
			return getContent();
		} else {
			return null;
		}
	}

	protected String readerBufferToString(InputStream in) throws IOException {
		// The stream is decoded as UTF-8, and readLine drops line breaks, so a body of a, newline,
		// b comes back as 'ab'.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
		StringBuffer stringBuffer = new StringBuffer();
		String line = StringUtil.getEmpty();
		while ((line = reader.readLine()) != null) {
			stringBuffer.append(line);
		}
		return stringBuffer.toString();
	}

	public Response getResult() {
		getResponseContent();
		// A failed connection or read leaves content null or unchanged, so with no content this
		// throws instead of returning an empty response.
		if (StringUtil.isEmpty(getContent())) {
			throw new RuntimeException("无效的 BPM ResponseContent");
		}
		return new BPMResponse(getContent());
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public static String getAdminUserName() {
		return GlobalProperties.getProperty("ibm.bpm.manager.name");
	}

	public static String getAdminPassWord() {
		return GlobalProperties.getProperty("ibm.bpm.manager.password");
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Integer getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
