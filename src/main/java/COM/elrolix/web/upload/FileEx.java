/*
 * Wraps a File with a type tag chosen once from the name's extension at construction; the tag is
 * not recomputed if the file on disk changes.
 */
package COM.elrolix.web.upload;

import java.io.File;

public class FileEx extends File {

	private static final long serialVersionUID = -5602856296516009930L;

	public enum FileType {
		Workspace, CustomFormat, CustomTransformer, ZipFile, GeoDatabaseFolder, Unknown
	}

	private FileType type_;

	FileEx(String sName) {
		super(sName);
		this.type_ = guessTypeFromName(sName);
	}

	FileEx(File fParent, String sName) {
		super(fParent, sName);
		this.type_ = guessTypeFromName(sName);
	}

	public FileType getType() {
		return type_;
	}

	private static FileType guessTypeFromName(String sName) {
		// Lowercasing first makes the suffix test case-insensitive, so "Data.ZIP" maps to ZipFile;
		// names matching no listed suffix fall through to Unknown.
		sName = sName.toLowerCase();
		if (sName.endsWith(".zip"))
			return FileType.ZipFile;
		if (sName.endsWith(".fmw"))
			return FileType.Workspace;
		if (sName.endsWith(".fds"))
			return FileType.CustomFormat;
		if (sName.endsWith(".fmx"))
			return FileType.CustomTransformer;
		if (sName.endsWith(".gdb"))
			return FileType.GeoDatabaseFolder;
		return FileType.Unknown;
	}

	public long getSize() {
		return super.length();
	}

}
