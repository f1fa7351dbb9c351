package utils.string;

/**
 * A string read from the front, a piece at a time.
 */
public class CharStack {

    private final String text;
    private int pos = 0;

    public CharStack(String text) {
        this.text = text;
    }

    /** Drops the whitespace at the front. */
    public void popWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    /**
     * Takes text from the front.
     * @param toWhitespace true to take only up to the next whitespace (one word), false to take all that is left
     * @return the text taken; empty if nothing is left
     */
    public String popText(boolean toWhitespace) {
        int start = pos;
        if (toWhitespace) {
            while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))) pos++;
        } else {
            pos = text.length();
        }
        return text.substring(start, pos);
    }
}
