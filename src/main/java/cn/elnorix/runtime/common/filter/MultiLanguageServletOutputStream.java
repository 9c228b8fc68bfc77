/*
 * Passes bytes on to the real response output stream. Any run of the form {*[text]*} is held back
 * and replaced by its translated text, and all other bytes go through unchanged. The constructor
 * picks the language from a cookie or the request locale, and the application from the logged-in
 * user. flag, buf and count track one marker candidate across successive write calls. size counts
 * each byte actually sent on.
 */
package cn.elnorix.runtime.common.filter;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.util.http.CookieUtil;
import cn.elnorix.util.property.MultiLanguageProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;

  /**  
  * <p>Title:多语言输出OutputStream类 </p>  
  */
class MultiLanguageServletOutputStream extends ServletOutputStream {

	/**
	 * Marker progress: 0 none, 1 after '{', 2 after '{*', 3 reading text after '{*[', 4 after ']',
	 * 5 after ']*'.
	 */
	int flag;

	int count;

	int[] buf;

	int size;

	String domain;

	String application;

	String language;

	OutputStream outStream;

	HttpServletRequest request;

	public MultiLanguageServletOutputStream(ServletRequest servletRequest, ServletResponse servletResponse)
			throws IOException {

		servletResponse.setCharacterEncoding("UTF-8");
		outStream = servletResponse.getOutputStream();
		buf = new int[512];

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		// Logout requests leave language, domain and application null.
		if (request.getRequestURI().indexOf("/logout") > 0) {
			return;
		}

		WebUser webUser = null;
		if (request.getRequestURI().indexOf("dwr") < 0) {
			webUser = AuthTimeServiceManager.getWebUser(request);
		}

		language = CookieUtil.getMultiLanguage(request);
		if (StringUtil.isBlank(language)) {
			Locale loc = request.getLocale();
			// Any locale whose string contains CN, such as zh_CN, maps to CN.
			if (loc.equals(Locale.CHINA) || loc.equals(Locale.PRC) || loc.toString().contains("CN")) {
				language = "CN";
			} else if (loc.equals(Locale.TAIWAN)) {
				language = "TW";
			} else {
				// For example fr_FR gives FR, which becomes EN when MultiLanguageProperty.getType
				// returns 0 for it.
				language = loc.getLanguage().toUpperCase();
				if (MultiLanguageProperty.getType(language) == 0) {
					language = "EN";
				}
			}
		}

		if (webUser != null) {
			domain = webUser.getDomainid();
			application = webUser.getDefaultApplication();
		} else {
			domain = null;
			application = null;
		}
	}

	private void writeToBuf(int b) {

		int newcount = count + 1;
		if (newcount > buf.length) {
			// Grows by doubling: a full 512-slot buffer becomes 1024 slots on the 513th byte.
			int[] newbuf = new int[Math.max(buf.length << 1, newcount)];
			System.arraycopy(buf, 0, newbuf, 0, count);
			buf = newbuf;
		}

		buf[count] = b;
		count = newcount;
	}

	private void clearBuf() throws IOException {

		for (int i = 0; i < count; i++) {
			outStream.write(buf[i]);
			size++;
		}
		count = 0;
		flag = 0;
	}

	public void write(int b) throws IOException {

		// A byte that breaks the pattern flushes the held candidate unchanged and is then written
		// itself, so a second '{' does not start a new candidate.
		switch (b) {
		case '{':
			if (flag == 0) {
				flag = 1;
				writeToBuf(b);
			} else {
				clearBuf();
				outStream.write(b);
				size++;
			}
			break;
		case '*':
			if (flag == 1) {
				flag = 2;
				writeToBuf(b);
			} else if (flag == 4) {
				flag = 5;
				writeToBuf(b);
			} else {
				clearBuf();
				outStream.write(b);
				size++;
			}
			break;
		case '[':
			if (flag == 2) {
				flag = 3;
				writeToBuf(b);
			} else {
				clearBuf();
				outStream.write(b);
				size++;
			}
			break;
		case ']':
			if (flag == 3) {
				flag = 4;
				writeToBuf(b);
			} else {
				clearBuf();
				outStream.write(b);
				size++;
			}
			break;
		case '}':
			if (flag == 5) {
				writeToBuf(b);

				// The buffer holds the 3-byte opener, the text and the 3-byte closer, so {*[OK]*}
				// gives count 8 and a text of length 2 starting at offset 3.
				String origText = StringUtil.toString(buf, 3, (count - 6));
				try {
					String newText = MultiLanguageProperty.replaceText(application, language, origText);
					byte[] data = newText.getBytes("UTF-8");
					outStream.write(data);
					size += data.length;
				} catch (Exception e) {
					e.printStackTrace();
				}

				count = 0;
				flag = 0;
			} else {
				clearBuf();
				outStream.write(b);
				size++;
			}
			break;
		default:
			if (flag == 3) {
				writeToBuf(b);
			} else {
				if (count > 0) {
					clearBuf();
				}
				outStream.write(b);
				size++;
			}
			break;
		}
	}

	public void close() throws IOException {

		// A pending partial marker is written out raw before the stream is closed.
		if (count > 0) {
			clearBuf();
		}
		outStream.close();
	}

	public void flush() throws IOException {

		if (count > 0) {
			clearBuf();
		}
		outStream.flush();
	}

	public int getSize() {
		return size;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {

	}
}
