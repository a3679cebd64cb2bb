/*
 * Parses one segment of a path pattern into a static name, a tag, or a glob, using the patterns of
 * a DefaultPatternSet. The constructor decides the kind once and stores it in final fields. Names,
 * tags and alternatives are lowercased, so "ID" and "id" give equal components. The is* methods
 * read those fields, and equals and hashCode ignore optional.
 */
package COM.elrolix.web.paths;

import java.text.MessageFormat;
import java.util.regex.Matcher;

public class PathComponent {

    private final DefaultPatternSet regex;

    public PathComponent(final String sComp, final DefaultPatternSet regex) {
        this.regex = regex;

        final Matcher m = regex.kPattern_PathPatternComponentParser.matcher(sComp);
        String sTag;
        String sAlts;
        AltSet alts = null;

        // Text with tag brackets, or ending in "**", is parsed as a tag or glob. The whole text
        // must then fit one of the three shapes, so "a**" or a missing closing bracket ends in the
        // exception below.
        if (m.find()) {

            sTag = m.group(1);
            sAlts = m.group(2);
            name = null;

            if (regex.kPattern_OptionalBracketsFinder.matcher(sComp).matches()) {
                this.optional = true;
            } else if (regex.kPattern_PathGlobFinder.matcher(sComp).matches()) {
                this.optional = true;
                sTag = null;
            } else if (regex.kPattern_ManditoryFinder.matcher(sComp).matches()) {
                this.optional = false;
            } else {
                throw new IllegalArgumentException(MessageFormat.format("Unbalanced square brackets in path component: {0}", sComp));
            }

            if (sAlts != null) {
                // Group 2 "JSON | Xml" splits into "json" and "xml".
                final String[] vAltList = sAlts.toLowerCase().split(regex.kPattern_AltListSplitter.pattern());
                if (vAltList != null) {
                    alts = new AltSet(regex);
                    alts.addAll(vAltList);
                }
            }

            tag = sTag == null ? null : sTag.toLowerCase();

        } else if (regex.kPattern_StaticPathComponentValidator.matcher(sComp).matches()) {
            name = sComp.toLowerCase();
            tag = null;
            optional = false;
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Invalid path component: {0}", sComp));
        }

        this.alts = alts;
    }

    public final String name;

    public final String tag;

    public final boolean optional;

    public final AltSet alts;

    /**
     * True only for tags that list alternatives after ':'.
     */
    public boolean isConstrained() {
        return alts != null;
    }

    public boolean isStatic() {
        return name != null;
    }

    public boolean isTagged() {
        return tag != null;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isGlob() {
        return tag == null && name == null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PathComponent that = (PathComponent) o;

        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) {
            return false;
        }
        if (alts != null ? !alts.equals(that.alts) : that.alts != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 42 * result + (alts != null ? alts.hashCode() : 0);
        return result;
    }
}
