package COM.elrolix.web.template;

import java.io.File;

/**
 * A instance of ContextInfo says where a particular tag has been
 * placed, and what the base path for resolving resources is. This is
 * particularly useful for parsing, for example, MessageFormat strings
 * by individual Tags for output, or for relative path references.
 */
public class ContextInfo {
	
	/**
	 * Contains the element that's referenced by the context.
	 */
	public final TemplateElement host;
	
	/**
	 * Contains the file pathname that's to be used as the relative basis
	 * for template-relative referencing.
	 */
	public final String basePath;
	
	public final String file;
	
	/**
	 * No host or file; paths resolve against ".".
	 */
	ContextInfo() { 
		this.host = null;
		this.basePath = ".";
		this.file = null;
	}
	
	/**
	 * The base path is the file's parent directory, null for a file with no parent.
	 */
	ContextInfo(TemplateElement host, File file) { 
		this.file = file.getAbsolutePath(); 
		this.host = host;
		this.basePath = file.getParent();
	}

	ContextInfo(TemplateElement host, String sBasePath) { 
		this.host = host;
		this.basePath = sBasePath;
		this.file = null;
	}

	/**
	 * The base path is given apart from the source file.
	 */
	ContextInfo(TemplateElement host, String sBasePath, File fSrc) { 
		this.host = host;
		this.basePath = sBasePath;
		this.file = fSrc.getAbsolutePath(); 
	}

}
