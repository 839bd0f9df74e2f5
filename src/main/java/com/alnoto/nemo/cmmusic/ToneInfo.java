/*
 * Turns a DOM NodeList into ToneInfo objects appended to a caller's list. Each field is read from
 * child elements with Helper.getElementValue and the valid-day text is normalised; nodes not named
 * ToneInfo, in any letter case, are skipped.
 */
package com.alnoto.nemo.cmmusic;

import com.alnoto.nemo.util.Helper;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ToneInfo {
    public String toneId;
    public String toneName;
    public String toneNameLetter;
    public String singerName;
    public String singerNameLetter;
    public String toneReserved;
    public String toneReserved2;
    public String validDay;
    public String description;
    public String toneType;

    /**
     * Returns false only when either argument is null, leaving the list as it was. Otherwise it
     * returns true, even when no node matched, and entries already in result are kept.
     */
    public static boolean parseToneList(NodeList nodes, ArrayList<ToneInfo> result) {
        ToneInfo item;
        if (nodes == null || result == null)
            return false;
        for (int i = 0, max = nodes.getLength(); i < max; i++) {
            Node node = nodes.item(i);
            if (node != null && node.getNodeName().equalsIgnoreCase("ToneInfo")) {
                item = new ToneInfo();
                item.toneId = Helper.getElementValue((Element) node, "toneID");
                item.toneName = Helper.getElementValue((Element) node, "toneName");
                item.toneNameLetter = Helper.getElementValue((Element) node, "toneNameLetter");
                item.singerName = Helper.getElementValue((Element) node, "singerName");
                item.singerNameLetter = Helper.getElementValue((Element) node, "singerNameLetter");
                String dateStr = Helper.getElementValue((Element) node, "toneValidDay");
                // Text of up to 8 chars with no '-' is read as a number and split with no zero
                // padding: 12345678 gives 1234-56-78 and 1020304 gives 102-3-4, while non-numeric
                // text stays as given. Text longer than 10 chars is cut to its first 10 chars, and
                // anything else is kept. getElementValue must not return null here, since length()
                // is called on the result.
                if (dateStr.length() <= 8 && !dateStr.contains("-")) {
                    try {
                        int vDate = Integer.parseInt(dateStr);
                        dateStr = String.format("%d-%d-%d", (vDate / 10000), (vDate % 10000 / 100), (vDate % 100));
                    } catch (NumberFormatException e) {
                        // keep the value as given
                    }
                } else if(dateStr.length() > 10) {
                    dateStr = dateStr.substring(0, 10);
                }
                item.validDay = dateStr;
                item.description = Helper.getElementValue((Element) node, "info");
                item.toneType = Helper.getElementValue((Element) node, "toneType");
                result.add(item);
            }
        }
        return true;
    }
}
