package com.TalveLia.desktopapp.FA;

public class CsvConverter {

    /**
     * Drops one trailing comma per line and joins a following line that starts with "(No. : onto
     * it. Example: a,b, then "(No. :X)", gives a,b"(No. :X)",. Splits on \n only, so any \r stays.
     */
    public static String convertCsvFormat(String input) {
        // Split input data by lines
        String[] lines = input.split("\n");

        // StringBuilder to store the converted result
        StringBuilder output = new StringBuilder();

        // Loop through each line
        for (int i = 0; i < lines.length; i++) {
            // Check if the line ends with a comma (',')
            if (lines[i].endsWith(",")) {
                // Remove the trailing comma
                output.append(lines[i].substring(0, lines[i].length() - 1));
            } else {
                output.append(lines[i]);
            }

            // Check if the next line starts with a quoted "(No. :" reference
            if (i + 1 < lines.length && lines[i + 1].startsWith("\"(No. :")) {
                // Move to the next line and append it
                output.append(lines[i + 1]);
                // Skip the next line as it's already appended
                i++;
            }

            // Append a newline character after each converted line (except the last one)
            if (i < lines.length - 1) {
                output.append("\n");
            }
        }

        return output.toString();
    }

    public static void main(String[] args) {
        String input = "1-Apr-23,\"Sample Dealer\",\"Sales Ordr\",-4360.44,\"(No. :SO/78642/10535/0909)\",\n"
                + "1-Apr-23,\"Sample Dealer\",\"Sales Ordr\",-4455.10,\"(No. :SO/78642/10535/0910)\",";

        String output = convertCsvFormat(input);
        System.out.println(output);

    }

}
