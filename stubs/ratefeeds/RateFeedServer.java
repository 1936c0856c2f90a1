// Stand-in for the four exchange-rate feeds the app's rate providers read (ECB eurofxref-daily.xml,
// NBU statdirectory/exchange, CBR XML_daily.asp, NBRB API/ExRates/Rates): a small HTTP server on
// localhost that serves the rates of a data file (rates.csv beside this file) in each feed's own
// format, at each feed's own path. The system property "rate.feeds" (RateFeedServer.SETTING) names
// its base address; the providers use it in place of the banks' hosts when it is set.
package ratefeeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class RateFeedServer {

    public static final String SETTING = "rate.feeds";

    private final HttpServer server;
    private final List<String[]> rows = new ArrayList<>();

    private RateFeedServer(File data, int port) throws IOException {
        // feed,code,numeric code,scale,rate,name; '#' starts a comment line
        for (String line : Files.readAllLines(data.toPath(), Charset.forName("UTF-8"))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split(",", 6));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stats/eurofxref/eurofxref-daily.xml", feed("ECB"));
        server.createContext("/NBUStatService/v1/statdirectory/exchange", feed("NBU"));
        server.createContext("/scripts/XML_daily.asp", feed("CBR"));
        server.createContext("/API/ExRates/Rates", feed("NBRB"));
        server.start();
    }

    /** Serves data on port (0 = any free port) until stop(). */
    public static RateFeedServer start(File data, int port) throws IOException {
        return new RateFeedServer(data, port);
    }

    /** The base address to put in the setting, e.g. http://127.0.0.1:40123 */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private HttpHandler feed(final String name) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                // Only a parameter written exactly as onDate= sets the date that is given back,
                // and the same rates from the file come for every date; the banks' own date
                // parameters (date for NBU, date_req for CBR) are not read, and ECB's file always
                // carries its last working day rather than the date asked for or the current one.
                String onDate = query != null && query.contains("onDate=")
                        ? query.substring(query.indexOf("onDate=") + 7).split("&")[0]
                        : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                String body;
                String type = "text/xml";
                Charset charset = Charset.forName("UTF-8");
                if ("ECB".equals(name)) {
                    body = ecb(onDate);
                } else if ("NBU".equals(name)) {
                    body = nbu(onDate);
                } else if ("CBR".equals(name)) {
                    body = cbr(onDate);
                    charset = Charset.forName("windows-1251");
                } else {
                    body = nbrb(onDate);
                    type = "application/json";
                }
                byte[] bytes = body.getBytes(charset);
                exchange.getResponseHeaders().set("Content-Type", type + "; charset=" + charset.name());
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        };
    }

    private List<String[]> rowsOf(String feed) {
        List<String[]> list = new ArrayList<>();
        for (String[] row : rows) {
            if (row[0].equals(feed)) {
                list.add(row);
            }
        }
        return list;
    }

    private String ecb(String date) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\" ")
                .append("xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n")
                .append("\t<gesmes:subject>Reference rates</gesmes:subject>\n")
                .append("\t<gesmes:Sender>\n\t\t<gesmes:name>European Central Bank</gesmes:name>\n\t</gesmes:Sender>\n")
                .append("\t<Cube>\n\t\t<Cube time='").append(date).append("'>\n");
        for (String[] row : rowsOf("ECB")) {
            xml.append("\t\t\t<Cube currency='").append(row[1]).append("' rate='").append(row[4]).append("'/>\n");
        }
        return xml.append("\t\t</Cube>\n\t</Cube>\n</gesmes:Envelope>\n").toString();
    }

    private String nbu(String date) {
        String day = date.substring(8, 10) + "." + date.substring(5, 7) + "." + date.substring(0, 4);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<exchange>\n");
        for (String[] row : rowsOf("NBU")) {
            xml.append("<currency>\n<r030>").append(row[2]).append("</r030>\n<txt>").append(row[5])
                    .append("</txt>\n<rate>").append(row[4]).append("</rate>\n<cc>").append(row[1])
                    .append("</cc>\n<exchangedate>").append(day).append("</exchangedate>\n</currency>\n");
        }
        return xml.append("</exchange>\n").toString();
    }

    private String cbr(String date) {
        String day = date.substring(8, 10) + "." + date.substring(5, 7) + "." + date.substring(0, 4);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>")
                .append("<ValCurs Date=\"").append(day).append("\" name=\"Foreign Currency Market\">");
        for (String[] row : rowsOf("CBR")) {
            // CBR's real ids are the bank's own codes (R01235 for USD, whose NumCode is 840), not
            // R followed by the numeric code as here.
            xml.append("<Valute ID=\"R").append(row[2]).append("\"><NumCode>").append(row[2])
                    .append("</NumCode><CharCode>").append(row[1]).append("</CharCode><Nominal>").append(row[3])
                    .append("</Nominal><Name>").append(row[5]).append("</Name><Value>").append(row[4].replace('.', ','))
                    .append("</Value></Valute>");
        }
        return xml.append("</ValCurs>").toString();
    }

    private String nbrb(String date) {
        StringBuilder json = new StringBuilder("[");
        for (String[] row : rowsOf("NBRB")) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"Cur_ID\":").append(row[2]).append(",\"Date\":\"").append(date)
                    .append("T00:00:00\",\"Cur_Abbreviation\":\"").append(row[1]).append("\",\"Cur_Scale\":")
                    .append(row[3]).append(",\"Cur_Name\":\"").append(row[5]).append("\",\"Cur_OfficialRate\":")
                    .append(row[4]).append('}');
        }
        return json.append(']').toString();
    }
}
