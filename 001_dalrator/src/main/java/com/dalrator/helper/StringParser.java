/*
 * Splits a string on a delimiter one token at a time and keeps up to twenty finished parsers in a
 * static stack for reuse. getInstance pops or creates a parser and sets its string and delimiter;
 * recycle, called on the parser itself, clears them and pushes it back. m_pos is the start of the
 * next token, or -1 once the last token has been returned.
 */
package com.dalrator.helper;

public class StringParser {
    public static final int INVALID_POS = -1;

    public static final int POOL_SIZE = 20;
    protected static StringParser[] s_pool = new StringParser[POOL_SIZE];
    protected static int s_poolCount = 0;

    protected String m_str;
    protected String m_delim;
    protected int m_pos;

    protected StringParser() {
        setCriteria("", "");
    }

    public static StringParser getInstance() {
        return (getInstance("", ""));
    }

    public static StringParser getInstance(String str, String delim) {
        synchronized (StringParser.class) {
            StringParser r = null;
            if (s_poolCount == 0) {
                r = new StringParser();
            } else {
                --s_poolCount;
                r = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }
            r.setCriteria(str, delim);

            return r;
        }
    }

    public void recycle() {
        synchronized (StringParser.class) {
            // After recycle the parser must not be used until getInstance hands it out again,
            // since its string is null.
            m_str = null;
            m_delim = null;

            if (s_poolCount < POOL_SIZE) {
                s_pool[s_poolCount] = this;
                ++s_poolCount;
            }
        }
    }

    public void setCriteria(String str, String delim) {
        m_str = str;
        m_delim = delim;
        m_pos = 0;
    }

    public boolean hasMoreTokens() {
        // An empty input string counts as having no tokens.
        return ((m_pos != INVALID_POS) && (m_str.length() > 0));
    }

    public int countTokens() {
        // Counts one for the token at m_pos plus one per delimiter after it: "a,b,,c" with ","
        // from position 0 finds delimiters at 1, 3 and 4, giving 1 + 3 = 4.
        int numTokens = hasMoreTokens() ? 1 : 0;
        int pos = m_pos;
        while (pos > INVALID_POS) {
            pos = m_str.indexOf(m_delim, pos);
            if (pos > INVALID_POS) {
                ++numTokens;
                ++pos;
            }
        }
        return (numTokens);
    }

    public String nextToken() {

        String out = "";
        int posNextDelim = m_str.indexOf(m_delim, m_pos);
        if (m_pos > INVALID_POS) {
            if (posNextDelim > INVALID_POS) {
                out = m_str.substring(m_pos, posNextDelim);
                // Moves one character past the delimiter, so on "a,b" the first call returns "a"
                // and leaves m_pos at 2.
                m_pos = posNextDelim + 1;
            } else {
                out = m_str.substring(m_pos);
                // posNextDelim is -1 here, so this marks the parser exhausted, and later calls
                // return the empty string.
                m_pos = posNextDelim;
            }
        }
        return (out);
    }
}
