/*
 * Renders a JSON result set as a complete HTML page and returns it as bytes. The JSON root must
 * have a "columns" child holding a comma-separated list of header names and a "data" child whose
 * children are records made of field values. The page has a title bar, a navigation line with
 * Home, Download and Logout links above and below the table, and a footer. Column names, cell
 * values and the download link all pass through escapeHtml before they enter the markup.
 */
package com.braledex.hades.console;

import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.fenghuang.proprietary.SLABCSParser;

import java.util.ArrayList;

public class HTMLBuilder
{
    public static byte[] build(String json, String table, String parameters, String param_key, String param_out, SLABCSParser parser)
        throws Exception
    {
        // E.g. table "logs" and parameters "d=1" give "logs?excel=true&d=1", then escaping turns
        // '&' into "&amp;" inside the href.
        String download_link = table+ "?excel=true";
        if (parameters!=null&&parameters.trim().length()>0) download_link+= "&"+parameters;
        download_link = escapeHtml(download_link);

        StringBuilder sb = new StringBuilder();
        sb.append("<html>");

        sb.append("<head>");
        sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/styles.css\"/>");
        sb.append("</head>");

        sb.append("<body>");

        sb.append("<table class=\"blueTable\" width=\"100%\" cellpadding=\"10\">");
        sb.append("<tr>");
        sb.append("<td bgcolor=\"blue\">");
        sb.append("<p style=\"font-family:Times New Roman; color:white; font-size:20px; text-align:center;\">Northwind Nyx Log Console</p>");
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");

        sb.append("<p style=\"font-family:Helvetica; color:white; font-size:14px; text-align:left;\">");
        sb.append("<a href=\"/status\">Home</a> &nbsp&nbsp || &nbsp&nbsp <a href=\""+ download_link+ "\">Download</a> &nbsp&nbsp || &nbsp&nbsp <a href=\"/logout\">Logout</a><br>");
        sb.append("</p>");

        sb.append("<hr>");

        sb.append("<p>");

        JSONParser jsonp = new JSONParser(StringTools.toByteArray(json));

        sb.append("<table class=\"blueTable\">");
        sb.append("<thead>");
        sb.append("<tr>");

        String scols = jsonp.getRootElement().getChild("columns").getValue();
        // The header row comes only from this list. The number of cells in each data row comes
        // from that record's own children, and the two counts are not compared.
        String[] acols = StringTools.tokenize(scols, ",");

        for(String col: acols)
        {
            sb.append("<th color=\"white\">");
            sb.append("<b>"+ escapeHtml(col)+ "</b>");
            sb.append("</th>");
        }

        sb.append("</tr>");
        sb.append("</thead>");
        ArrayList<JSONElement> arecs = jsonp.getRootElement().getChild("data").getChildren();
        // Each record becomes one table row, with its field values written in the order the record
        // holds them. Field names are not matched to columns.
        for(JSONElement jrecs: arecs)
        {
            ArrayList<String> akeys = new ArrayList<>();
            sb.append("<tr>");
            ArrayList<JSONElement> adatas = jrecs.getChildren();
            for(JSONElement jdata: adatas)
            {
                // OK, iterate per field
                String val = escapeHtml(jdata.getValue().trim());
                // An empty value gets a non-breaking space so the cell is still rendered.
                if (val.length()==0) val = "&nbsp";
                // Turns the literal two-character text \n, optionally preceded by \r, into a real
                // CRLF. For example, the text a\r\nb becomes a, CRLF, b. The rewrite runs only
                // when the literal \r\n appears somewhere in the value, and then a lone \n is
                // converted as well.
                if (val.indexOf("\\r\\n")>=0) val = val.replaceAll("(\\\\r)?\\\\n", "\r\n");
                sb.append("<td>");
                sb.append(val);
                sb.append("</td>");
            }
            if (adatas.size()>0)
            {
                String key = "";
                if (akeys.size()>0)
                {
                    for(String k: akeys) key+= k+ ",";
                    key = key.substring(0, key.length()-1);
                }
            }
            sb.append("</tr>");
        }

        sb.append("</table>");

        sb.append("</p>");

        sb.append("<hr>");

        sb.append("<p style=\"font-family:Helvetica; color:white; font-size:14px; text-align:left;\">");
        // Repeats the top navigation line with the same escaped download link.
        sb.append("<a href=\"/status\">Home</a> &nbsp&nbsp || &nbsp&nbsp <a href=\""+ download_link+ "\">Download</a> &nbsp&nbsp || &nbsp&nbsp <a href=\"/logout\">Logout</a><br>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Times New Roman; color:white; font-size:8px; text-align:left;\">");
        sb.append("<hr>");
        sb.append("<i>&copy; Copyright Northwind Labs, 2017</i>"+"<br>");
        sb.append("</p>");

        sb.append("</body>");

        sb.append("</html>");

        return StringTools.toByteArray(sb.toString());
    }

    // Escapes HTML special characters so that text cannot inject markup
    private static String escapeHtml(String s)
    {
        // Null is returned unchanged. Each character is handled once, so for example <b>"x"
        // becomes &lt;b&gt;&quot;x&quot; with no double escaping.
        if (s==null) return s;
        StringBuilder out = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
