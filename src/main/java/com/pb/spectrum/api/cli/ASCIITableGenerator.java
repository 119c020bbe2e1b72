/*
 * Renders a JSONArray of objects as a boxed text table. Calls to addHeader build parallel lists of
 * titles and keys, and their order is the column order, so headers must be added before
 * generateTable runs. generateTable then reads each object's value for every key and sizes each
 * column to its longest cell, titles included. It draws a +---+ rule above the titles, below them
 * and under the last row.
 */
package com.pb.spectrum.api.cli;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints JSON objects as a text table: a column per header, each as wide as its widest cell.
 */
public class ASCIITableGenerator {

    /**
     * titles and keys stay parallel: index i of each describes column i.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();

    /**
     * Adds a column.
     *
     * @param title the column's title
     * @param key the key of the column's value in each row
     */
    public void addHeader(String title, String key) {
        titles.add(title);
        keys.add(key);
    }

    /**
     * @param rows the JSON objects, one a row
     * @return the table
     */
    public String generateTable(JSONArray rows) {
        List<List<String>> cells = new ArrayList<>();
        // The titles are row 0 of the grid, so they count toward column widths and get the rule
        // printed beneath them when line is 0.
        cells.add(titles);
        for (int row = 0; row < rows.length(); row++) {
            JSONObject object = rows.getJSONObject(row);
            List<String> line = new ArrayList<>();
            for (String key : keys) {
                // optString gives the empty string for a missing key, so an object lacking a
                // column still yields a cell.
                line.add(object.optString(key));
            }
            cells.add(line);
        }
        int[] widths = new int[titles.size()];
        for (List<String> line : cells) {
            for (int column = 0; column < widths.length; column++) {
                widths[column] = Math.max(widths[column], line.get(column).length());
            }
        }
        StringBuilder rule = new StringBuilder("+");
        for (int width : widths) {
            // Each column adds 2 for one space of padding on either side of its cell; e.g. widths
            // 4 and 3 give +------+-----+.
            rule.append("-".repeat(width + 2)).append("+");
        }
        rule.append("\n");
        StringBuilder table = new StringBuilder(rule);
        for (int line = 0; line < cells.size(); line++) {
            table.append("|");
            for (int column = 0; column < widths.length; column++) {
                // The %-Ns format left-justifies the cell and pads it with spaces to the column
                // width.
                table.append(String.format(" %-" + widths[column] + "s |", cells.get(line).get(column)));
            }
            table.append("\n");
            if (line == 0) {
                table.append(rule);
            }
        }
        return table.append(rule).toString();
    }
}
