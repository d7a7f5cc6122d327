/*
 * Maps each hash algorithm to a short string code and back, so the choice can be stored as text
 * and parsed again.
 */
package zaldetra.roman.simedpatient_security.enums;

public enum Algorithm {
    SHA1("1"),
    SHA256("2");

    private String mValue;

    Algorithm(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    // Unknown or missing codes fall back to SHA1
    public static Algorithm getFromText(String text) {
        for (Algorithm state : Algorithm.values()) {
            // Calling equals on the constant's code means a null text simply matches nothing
            // instead of throwing; "2" yields SHA256.
            if (state.mValue.equals(text))
                return state;
        }
        return SHA1;
    }
}
