/*
 * Wraps a servlet response so that body bytes pass through a MultiLanguageServletOutputStream. The
 * stream is created lazily and shared by getOutputStream and the writer built on top of it.
 * Because translation changes the body length, Content-Length headers set by name are dropped. A
 * declared length is passed on only when it equals the bytes written so far, which getSize counts
 * after flushing the writer. flushBuffer flushes the writer before the stream, so buffered text
 * reaches the translating stream before the wrapped response is flushed.
 */
package cn.elnorix.runtime.common.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 输出经 MultiLanguageServletOutputStream 译出 {*[key]*} 标记的 Response
 */
class MultiLanguageHttpServletResponse extends HttpServletResponseWrapper {

    private final HttpServletRequest request;

    private MultiLanguageServletOutputStream stream;

    private PrintWriter writer;

    public MultiLanguageHttpServletResponse(HttpServletRequest request, HttpServletResponse response) {
        super(response);
        this.request = request;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (stream == null) {
            stream = new MultiLanguageServletOutputStream(request, (HttpServletResponse) getResponse());
        }
        return stream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The encoding is fixed to UTF-8, whatever character encoding is set on the response.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8));
        }
        return writer;
    }

    /** 译文与原文长度不同: 只接受与已输出字节数相符的长度 */
    @Override
    public void setContentLength(int len) {
        if (len == getSize()) {
            super.setContentLength(len);
        }
    }

    @Override
    public void setContentLengthLong(long len) {
        // Routed through setContentLength so the same size check applies.
        setContentLength((int) len);
    }

    @Override
    public void setHeader(String name, String value) {
        if (!"Content-Length".equalsIgnoreCase(name)) {
            super.setHeader(name, value);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        if (!"Content-Length".equalsIgnoreCase(name)) {
            super.addHeader(name, value);
        }
    }

    @Override
    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        if (stream != null) {
            stream.flush();
        }
        super.flushBuffer();
    }

    /** 已输出的字节数 */
    public int getSize() {
        if (writer != null) {
            // The writer buffers characters, so it is flushed first; otherwise the count would
            // miss text not yet encoded into the stream.
            writer.flush();
        }
        return stream == null ? 0 : stream.getSize();
    }
}
