package COM.elrolix.web.template;

import java.util.Map;

/**
 * The DefaultTagFactory implements a basic tag set for use in templates.
 * Not all tags from the JSP core library are present.
 */
public class DefaultTagFactory extends AbstractTagFactory {
	
	/**
	 * Registers its tags under the "c" namespace by default.
	 */
	public DefaultTagFactory(Environment env) { this(env, "c"); }
	public DefaultTagFactory(Environment env, String sNamespace) {
		super(env, sNamespace);
	}

	/**
	 * Factory method for creating a Tag
	 */
	public Tag createTag(String sTagName, Map<String,String> hsAttribs) throws TemplateException {
		if (sTagName.equals("set")) {
			return new SetTag(environment, qualified(sTagName), hsAttribs);
		} else
		if (sTagName.equals("escape-html")) {
			return new EscapeHTMLTag(environment, qualified(sTagName), hsAttribs);
		} else {
			return null;
		}
	}
	/**
	 * Tags with a body; returns null for other names.
	 */
	public Tag createTag(String sTagName, Map<String,String> hsAttribs, Fragment body) throws TemplateException {
		if (sTagName.equals("forEach")) {
			return new ForEachTag(environment, qualified(sTagName), hsAttribs, body);
		} else
		if (sTagName.equals("if")) {
			return new IfTag(environment, qualified(sTagName), hsAttribs, body);
		} else
		if (sTagName.equals("choose")) {
			return new ChooseTag(environment, qualified(sTagName), hsAttribs, body);
		} else {
			return null;
		}
	}
}
