/*
 * Holds an ordered list of alternative values for a path component and tests strings against them.
 * add sorts each entry: text of only word characters, digits and dots becomes an exact-match item,
 * while anything else is validated and compiled into a regular expression in which '*' matches any
 * run of characters. The patterns come from the DefaultPatternSet passed in by the owning
 * component. containsMatch asks whether a value fits any alternative, while hasAny and equals
 * compare entries by their text, not by what they match.
 */
package COM.elrolix.web.paths;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AltSet {

    /**
     * Exact alternative; equality includes the runtime class, so a wildcard entry never equals a
     * plain one.
     */
    private class AltItem {
        public final String item;

        private AltItem(final String item) {
            this.item = item;
        }

        public boolean match(final String s) {
            return item.equals(s);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final AltItem altItem = (AltItem) o;

            if (!item.equals(altItem.item)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return item.hashCode();
        }

        @Override
        public String toString() {
            return item;
        }
    }

    private class PatternedAltItem extends AltItem {
        private final Pattern pattern;

        private PatternedAltItem(final String item) {
            super(item);
            this.pattern = toRegEx(item);
        }

        @Override
        public boolean match(final String s) {
            return pattern.matcher(s).matches();
        }

        /**
         * Entries containing anything but word characters, digits, dots and '*' are rejected
         * first. Only '*' and '.' reach the switch: '*' becomes .* and '.' is escaped, so "*.json"
         * compiles to .*\.json and matches "data.json" but not "datajson".
         */
        private Pattern toRegEx(final String item) {
            if (!regex.kPattern_AltItemValidator.matcher(item).matches()) {
                throw new IllegalArgumentException(MessageFormat.format("Illegal wildcard pattern ''{0}''", item));
            }
            final Matcher m = regex.kPattern_AltItemSpecials.matcher(item);
            final StringBuffer sb = new StringBuffer();
            while (m.find()) {
                final char cSpecial = m.group().charAt(0);
                switch (cSpecial) {
                case DefaultPatternSet.kChar_Wildcard:
                    m.appendReplacement(sb, ".*");
                    break;
                default:
                    m.appendReplacement(sb, "\\\\" + cSpecial);
                    break;
                }
            }
            m.appendTail(sb);
            return Pattern.compile(sb.toString());
        }

    }

    private final DefaultPatternSet regex;

    public AltSet(final DefaultPatternSet regex) {
        this.regex = regex;
    }

    private final List<AltItem> items = new ArrayList<>();

    /**
     * Compares entries by text, so "*.json" and "a.json" do not overlap here even though the
     * pattern matches the other.
     */
    public boolean hasAny(final AltSet other) {
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < other.items.size(); j++) {
                if (items.get(i).equals(other.items.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void add(final String sAltItem) {
        if (regex.kPattern_StaticAltItem.matcher(sAltItem).matches()) {
            items.add(new AltItem(sAltItem));
        } else {
            items.add(new PatternedAltItem(sAltItem));
        }
    }

    public void addAll(final String... vsAltItems) {
        for (final String sAltItem : vsAltItems) {
            add(sAltItem);
        }
    }

    /**
     * Stops at the first entry that matches; an empty set matches nothing.
     */
    public boolean containsMatch(final String s) {
        for (final AltItem item : items) {
            if (item.match(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AltSet altSet = (AltSet) o;

        // List equality makes the comparison order-sensitive and counts duplicates.
        if (!items.equals(altSet.items)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return (items.toString());
    }

}
