// Stand-in for the obpm-kms service's HTML-to-PDF converter (POST /kms/api/kms/convert/htmlToPdf),
// called by KmsFeignService. Converts the local input HTML file to the output PDF path with openhtmltopdf.
package cn.elnorix.stubs;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class KmsConverterServer {

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/kms/api/kms/convert/htmlToPdf", KmsConverterServer::convert);
        server.start();
        return server;
    }

    static void convert(HttpExchange ex) {
        String result;
        int status = 200;
        try {
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = params((query == null ? "" : query) + "&" + body);
            File in = new File(p.get("inputFilePath"));
            File out = new File(p.get("outputFilePath"));
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                PdfRendererBuilder builder = new PdfRendererBuilder();
                builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(in, "UTF-8")), in.getParentFile().toURI().toString());
                builder.toStream(os);
                builder.run();
            }
            result = out.getPath();
            System.out.println("kms: converted " + in + " -> " + out);
        } catch (Exception e) {
            status = 500;
            result = String.valueOf(e);
        }
        try {
            byte[] b = result.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        } catch (Exception ignored) {
        }
        ex.close();
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("obpm-kms stand-in listening on localhost:" + (args.length > 0 ? args[0] : "8095"));
    }
}
