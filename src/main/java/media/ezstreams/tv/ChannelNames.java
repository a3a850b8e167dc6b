/*
 * Cleans channel names and orders them for the guide: compare cleans both names, then walks them
 * together, comparing runs of digits by numeric value and all other characters with case folded.
 */
package media.ezstreams.tv;

/**
 * Channel display names and their guide order.
 */
final class ChannelNames {
    private ChannelNames() {}
    /**
     * Trimmed, with each run of white space made one space.
     */
    static String clean(String name) { return name == null ? "" : name.trim().replaceAll("\\s+", " "); }
    /**
     * Runs of digits compare by value ("Channel 2" before "Channel 10"), the rest case-insensitively.
     */
    static int compare(String a, String b) {
        a = clean(a); b = clean(b); int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char x = a.charAt(i), y = b.charAt(j);
            if (Character.isDigit(x) && Character.isDigit(y)) {
                int ei = i, ej = j; while (ei < a.length() && Character.isDigit(a.charAt(ei))) ei++; while (ej < b.length() && Character.isDigit(b.charAt(ej))) ej++;
                // BigInteger takes digit runs of any length without overflow, and leading zeros
                // drop out. So "007" (7) sorts before "8", while "07" equals "7" and the walk goes
                // on.
                int order = new java.math.BigInteger(a.substring(i, ei)).compareTo(new java.math.BigInteger(b.substring(j, ej)));
                if (order != 0) return order; i = ei; j = ej; continue;
            }
            int order = Character.compare(Character.toLowerCase(Character.toUpperCase(x)), Character.toLowerCase(Character.toUpperCase(y)));
            if (order != 0) return order; i++; j++;
        }
        // When everything compared so far is equal, the name with less left sorts first, so "Local
        // 9" comes before "Local 9 Extra".
        return Integer.compare(a.length() - i, b.length() - j);
    }
}
