/*
 * Wraps each response so that everything the rest of the filter chain writes goes through
 * MultiLanguageHttpServletResponse, then sets the content length from the wrapper's byte count and
 * flushes it; the response encoding is forced to UTF-8 first.
 */
package cn.elnorix.runtime.common.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

  /**  
  * <p>Title:多语言输出Filter类 </p>  
  */
public final class MultiLanguageFilter extends HttpServlet implements Filter {

	private static final long serialVersionUID = 4540909316344106991L;


	public void doFilter(ServletRequest request, ServletResponse response, FilterChain ch)
			throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		// Set before the wrapper is built and before any content is written.
		res.setCharacterEncoding("UTF-8");

		MultiLanguageHttpServletResponse mResponse = new MultiLanguageHttpServletResponse(req, res);
		ch.doFilter(request, mResponse);
		// Content length is set only after the whole chain has written. Exceptions go on to the
		// container.
		mResponse.setContentLength(mResponse.getSize());
		mResponse.flushBuffer();
	}

	/**
	 * No configuration is read; initialisation does nothing.
	 */
	public void init(FilterConfig config) throws ServletException {
	}
}
