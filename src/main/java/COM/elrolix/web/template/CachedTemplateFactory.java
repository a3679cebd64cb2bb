/*
 * Caches TemplateParser instances and the PreparedTemplates built from them, so repeated requests
 * for the same template reuse one object. File parsers are keyed by absolute path, named buffers
 * by the caller's name and unnamed buffers by an MD5 digest of their text. Parsers built from a
 * Reader are never cached. On a cache hit the Environment argument is ignored, and the parser
 * keeps whatever was set on first creation.
 */
package COM.elrolix.web.template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CachedTemplateFactory {
	private final Map<String,TemplateParser> parsers = new Hashtable<String,TemplateParser>();
	private final Map<String,PreparedTemplate> prepared = new Hashtable<String,PreparedTemplate>();
	
	/**
	 * File-backed parsers are keyed by path, others by a digest of their buffer, so parsers with
	 * the same file or the same text share one prepared template.
	 */
	private String fingerprint(TemplateParser parser) throws NoSuchAlgorithmException {
		if (parser.getOrigFile() != null) { 
			return parser.getOrigFile().getAbsolutePath();
		}
		else {
			return new String(MessageDigest.getInstance("MD5").digest(parser.getBuffer().toString().getBytes()));
		}
	}
	
	public TemplateParser acquireTemplateParser(Reader in) throws IOException {
		return acquireTemplateParser(in, null);
	}
	
	public TemplateParser acquireTemplateParser(Reader in, Environment env) throws IOException {
		TemplateParser parser = new TemplateParser(in);
		if (env != null)
			parser.setEnvironment(env);
		return parser;
	}
	
	public TemplateParser acquireTemplateParser(File fIn) throws FileNotFoundException, IOException {
		return acquireTemplateParser(fIn, null);
	}
	
	public TemplateParser acquireTemplateParser(File fIn, Environment env) throws FileNotFoundException, IOException {
        // A hit returns the first parser made for this path; a later env argument is not applied
        // to it.
        if (parsers.containsKey(fIn.getAbsolutePath())) {
        	return parsers.get(fIn.getAbsolutePath());
        } else {
        	TemplateParser parser = new TemplateParser(fIn);
            parsers.put(fIn.getAbsolutePath(), parser);
			if (env != null)
				parser.setEnvironment(env);
            return parser;
        }
    }

	/**
	 * The key must be exactly what was stored: a cache name, an absolute file path, or a content
	 * digest. A miss throws NullPointerException instead of returning null.
	 */
	public TemplateParser getTemplateParser(String sName) {
		if (parsers.containsKey(sName)) {
			return parsers.get(sName);
        } else {
        	throw new NullPointerException("No template in cache called '" + sName + "'");
        }
	}
	
	public TemplateParser acquireTemplateParser(String sName, StringBuffer sbIn) {
		return acquireTemplateParser(sName, sbIn, null);
	}
	
	public TemplateParser acquireTemplateParser(String sName, StringBuffer sbIn, Environment env) {
        if (parsers.containsKey(sName)) {
        	return parsers.get(sName);
        } else {
        	TemplateParser parser = new TemplateParser(sbIn);
            parsers.put(sName, parser);
			if (env != null) 
				parser.setEnvironment(env);
            return parser;
        }
    }
	public TemplateParser acquireTemplateParser(StringBuffer sbIn) {
		return acquireTemplateParser(sbIn, null);
	}
	public TemplateParser acquireTemplateParser(StringBuffer sbIn, Environment env) {
		String sFingerprint = null;
		try {
			// The digest is taken over the text's bytes in the platform default charset, so two
			// buffers with identical text get the same cached parser.
			sFingerprint = new String(MessageDigest.getInstance("MD5").digest(sbIn.toString().getBytes()));
		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(CachedTemplateFactory.class.getName()).log(Level.WARNING, "Could not calculate fingerprint for a template, will skip caching for this template", ex);
		}
		
        if (sFingerprint != null && parsers.containsKey(sFingerprint)) {
        	return parsers.get(sFingerprint);
        } else {
        	TemplateParser parser = new TemplateParser(sbIn);
        	// Without a fingerprint the parser is still built and returned, just not cached.
        	if (sFingerprint != null)
        		parsers.put(sFingerprint, parser);
			if (env != null)
				parser.setEnvironment(env);
            return parser;
        }		
	}
	
	public PreparedTemplate acquirePreparedTemplate(TemplateParser raw) throws TemplateException {
		try {
			String sFingerprint = fingerprint(raw);
			if (prepared.containsKey(sFingerprint)) {
				return prepared.get(sFingerprint);
			} else {
				// Parsing runs only on a miss; when MD5 is unavailable, every call parses again
				// and nothing is stored.
				PreparedTemplate prepped = raw.parse();
				prepared.put(sFingerprint, prepped);
				return prepped;
			}
		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(CachedTemplateFactory.class.getName()).log(Level.WARNING, "Could not calculate fingerprint for a template, will skip caching for this template", ex);
			return raw.parse();
		}
	}
}
