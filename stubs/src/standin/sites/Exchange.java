/*
 * Stand-in sites: one HTTP request and its answer, with the query and form parameters and the
 * cookies read, for the site classes of this package. Not a real site.
 */
package standin.sites;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Exchange {
    public final String method, host, path;
    public final boolean secure;
    /** Query and form parameters in the order sent; a repeated name keeps every value. */
    public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    public final Map<String, String> cookies = new LinkedHashMap<String, String>();

    private final HttpExchange exchange;
    private final StringBuilder body = new StringBuilder();
    private int status = 200;
    private String contentType = "text/html; charset=UTF-8";

    Exchange(HttpExchange exchange, boolean secure) throws IOException {
        this.exchange = exchange;
        this.secure = secure;
        method = exchange.getRequestMethod();
        String h = exchange.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
        path = exchange.getRequestURI().getRawPath();
        parse(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST"))
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null)
            for (String header : headers)
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
    }

    private void parse(String query) throws IOException {
        if (query == null)
            return;
        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> values = params.get(name);
            if (values == null)
                params.put(name, values = new ArrayList<String>());
            values.add(value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The first value of the parameter, or null. */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    public int intParam(String name, int otherwise) {
        try {
            return Integer.parseInt(param(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    public Exchange status(int status) {
        this.status = status;
        return this;
    }

    public Exchange type(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public Exchange print(Object text) {
        body.append(text);
        return this;
    }

    public void redirect(String location) {
        status = 302;
        exchange.getResponseHeaders().add("Location", location);
    }

    public void setCookie(String name, String value) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    void send() throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Escapes text for an HTML or XML page. */
    public static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
