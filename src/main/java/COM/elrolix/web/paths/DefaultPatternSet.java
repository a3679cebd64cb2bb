/*
 * Builds the regular expressions that parse path components, set up with two distinct bracket
 * kinds: one encloses a tag and one marks it optional. The constructor resolves each delimiter to
 * its left and right characters and compiles every pattern once; PathComponent and AltSet read the
 * package-visible fields. With tags in curly and options in square brackets, "{id}" is a required
 * tag, "[{fmt:json|xml}]" an optional tag limited to two alternatives, "**" a glob and "users" a
 * static name.
 */
package COM.elrolix.web.paths;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public class DefaultPatternSet {

    public static enum DelimiterType {
        AngleBrackets, SquareBrackets, CurlyBrackets
    }

    private enum BracketChirality {
        Left, Right
    }

    /**
     * Maps a delimiter kind and side to its bracket character, e.g. CurlyBrackets with Right gives
     * '}'.
     */
    private static char selectBracket(final DelimiterType delimiter, final BracketChirality chirality) {
        switch (delimiter) {
        case AngleBrackets:
            switch (chirality) {
            case Left:
                return '<';
            case Right:
                return '>';
            }
        case SquareBrackets:
            switch (chirality) {
            case Left:
                return '[';
            case Right:
                return ']';
            }
        case CurlyBrackets:
            switch (chirality) {
            case Left:
                return '{';
            case Right:
                return '}';
            }
        }
        throw new IllegalArgumentException(MessageFormat.format("Illegal delimiter ''{0}'' for chirality ''{1}''", delimiter, chirality));
    }

    final Pattern kPattern_OptionalBracketsFinder;
    final Pattern kPattern_ManditoryFinder;
    final Pattern kPattern_PathGlobFinder;
    final Pattern kPattern_PathPatternComponentParser;
    final Pattern kPattern_AltListSplitter;
    final Pattern kPattern_StaticPathComponentValidator;
    final Pattern kPattern_StaticAltItem;
    final Pattern kPattern_AltItemSpecials;
    final Pattern kPattern_AltItemValidator;

    /**
     * The only wildcard in alternative items; doubled as "**" it denotes a glob component.
     */
    static final char kChar_Wildcard = '*';
    private static final String kPattFragment_AltItemWildcardChar = "\\" + kChar_Wildcard;
    private static final String kPattFragment_AltItemDotChar = "\\.";
    private static final String kPattFragment_AltItemSpecialsCharString = kPattFragment_AltItemWildcardChar + kPattFragment_AltItemDotChar;
    private static final String kPattFragment_StaticAltItemCharString = "\\w\\d" + kPattFragment_AltItemDotChar;
    private static final String kPattFragment_AltItemCharString = kPattFragment_StaticAltItemCharString + kPattFragment_AltItemWildcardChar;
    /**
     * Characters allowed inside a tag's brackets: item characters plus whitespace, ':' between tag
     * and alternatives, and '|' between alternatives.
     */
    private static final String kPattFragment_AltItemListChunkRegExlet = "[" + kPattFragment_AltItemCharString + "\\s\\:\\|]";
    private static final String kPattFragment_AltItemRegExlet = "[" + kPattFragment_AltItemCharString + "]";

    private final DelimiterType tagDelim;
    private final DelimiterType optionDelim;

    public DefaultPatternSet(final DelimiterType tagDelim, final DelimiterType optionDelim) {
        // The two must differ so optional and tag brackets can be told apart; if both are null,
        // this check throws before the null check below.
        if (tagDelim == optionDelim) {
            throw new IllegalArgumentException("Tag delimiter and option delimiter must be different");
        }
        if ((tagDelim == null) || (optionDelim == null)) {
            throw new NullPointerException("Tag delimiter and option delmiter are required");
        }
        this.tagDelim = tagDelim;
        this.optionDelim = optionDelim;

        final char oL = selectBracket(this.optionDelim, BracketChirality.Left);
        final char oR = selectBracket(this.optionDelim, BracketChirality.Right);

        final char tL = selectBracket(this.tagDelim, BracketChirality.Left);
        final char tR = selectBracket(this.tagDelim, BracketChirality.Right);
        kPattern_StaticAltItem = Pattern.compile("^[" + kPattFragment_StaticAltItemCharString + "]+$");
        kPattern_AltItemSpecials = Pattern.compile("[" + kPattFragment_AltItemSpecialsCharString + "]");
        kPattern_AltItemValidator = Pattern.compile("^" + kPattFragment_AltItemRegExlet + "+$");
        // Each bracket gets a preceding backslash so '[' or '{' is matched literally rather than
        // read as regex syntax.
        kPattern_OptionalBracketsFinder = Pattern.compile("^\\s*\\" + oL + "\\s*\\" + tL + "\\s*" + kPattFragment_AltItemListChunkRegExlet + "+\\s*\\" + tR + "\\s*\\" + oR + "\\s*$");
        kPattern_ManditoryFinder = Pattern.compile("^\\s*\\" + tL + "\\s*" + kPattFragment_AltItemListChunkRegExlet + "+\\s*\\" + tR + "\\s*$");
        kPattern_PathGlobFinder = Pattern.compile("^\\" + DefaultPatternSet.kChar_Wildcard + "{2}$");
        // Group 1 captures the tag name and group 2 the raw '|'-separated alternatives after ':'.
        // The outer brackets are optional here, and the last alternative of the pattern matches
        // "**" at the end of the input.
        kPattern_PathPatternComponentParser = Pattern.compile("^\\s*\\" + oL + "?\\s*\\" + tL + "\\s*(\\w+)(?:\\s*\\:\\s*(" + kPattFragment_AltItemRegExlet + "+(?:\\s*\\|\\s*" + kPattFragment_AltItemRegExlet
                + "+)*))?\\s*\\" + tR + "\\s*\\" + oR + "?\\s*|\\" + DefaultPatternSet.kChar_Wildcard + "{2}$");
        kPattern_AltListSplitter = Pattern.compile("\\s*\\|\\s*");
        // Static names allow only word characters and hyphens, e.g. "user-list".
        kPattern_StaticPathComponentValidator = Pattern.compile("^[\\w\\-]+$");
    }

}
