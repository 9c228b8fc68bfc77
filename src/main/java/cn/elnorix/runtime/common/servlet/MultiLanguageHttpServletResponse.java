/*
 * Collects everything the wrapped code writes, through either the writer or the output stream,
 * into one in-memory buffer instead of the real response; getByteArrayOutputStream exposes those
 * bytes.
 */
package cn.elnorix.runtime.common.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

  /**  
  * <p>Title:多语言Response类 </p>  
  */
class MultiLanguageHttpServletResponse extends HttpServletResponseWrapper {
    ByteArrayOutputStream _stream = new ByteArrayOutputStream();
    /**
     * A PrintWriter over a stream buffers internally and uses the platform default charset, so
     * text written here reaches _stream only after the writer is flushed.
     */
    PrintWriter _pw = new PrintWriter(_stream);

    public MultiLanguageHttpServletResponse(HttpServletResponse response) {
        super(response);
    }

    public PrintWriter getWriter() throws IOException {
        return _pw;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        return new ServletOutputStream() {
			
			@Override
			public void write(int b) throws IOException {
				_stream.write(b);
			}

			@Override
			public boolean isReady() {
				return false;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {

			}
		};
    }

    public ByteArrayOutputStream getByteArrayOutputStream() {
        return _stream;
    }
}
