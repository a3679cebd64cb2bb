/*
 * Exposes flushing of the Writer given to an org.json JSONWriter, through the protected writer
 * field it inherits.
 */
package COM.elrolix.web.util;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONWriter;

/**
 * org.json.JSONWriter with an additional "flush" method.
 */
public class JSONWriterExt extends JSONWriter
{
    public JSONWriterExt(Writer w) {
        super(w);
    }

    public void flush() throws IOException { writer.flush(); }
}
