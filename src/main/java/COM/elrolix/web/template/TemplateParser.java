/*
 * Loads template text from a Reader, a File or a caller-supplied buffer. parse then builds the
 * root Fragment over that text and wraps it in a PreparedTemplate. setEnvironment must be called
 * before parse to have any effect; otherwise a DefaultEnvironment is created and kept.
 */
package COM.elrolix.web.template;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

public class TemplateParser
{
    private final StringBuffer buffer;
    private final File origFile;
    private Environment environment;

    public TemplateParser( Reader in ) throws IOException
    {
        origFile = null;
        buffer = new StringBuffer();

        readFrom( in );
    }

    public TemplateParser( File fIn ) throws FileNotFoundException, IOException
    {
        origFile = fIn;
        buffer = new StringBuffer();

        Reader in = null;
        try
        {
            in = new BufferedReader( new FileReader( fIn ) );
            readFrom( in );
        }
        finally
        {
            // The file reader is closed even when reading fails.
            IOUtils.closeQuietly( in );
        }
    }

    public TemplateParser( StringBuffer sbIn )
    {
        origFile = null;
        // The caller's buffer is used directly, so the template sees any changes made to it before
        // parse.
        buffer = sbIn;
    }

    private void readFrom( Reader in ) throws IOException
    {
        final char[] cbuf = new char[4096];
        if (buffer.length() > 0)
        {
            buffer.delete( 0, buffer.length() );
        }
        int n;
        // Reads 4096-character chunks until read returns -1. The reader is not closed here, so a
        // caller passing a Reader still owns it.
        while (-1 != (n = in.read( cbuf, 0, cbuf.length )))
        {
            buffer.append( cbuf, 0, n );
        }
    }

    public void setEnvironment( Environment env )
    {
        this.environment = env;
    }

    public PreparedTemplate parse() throws TemplateException
    {
        if (environment == null)
        {
            // The default is stored, so later parse calls reuse the same environment.
            environment = new DefaultEnvironment();
        }

        Fragment root = new Fragment( this.environment, buffer );
        // The root fragment is given null in place of an enclosing tag name.
        root.parse( null );
        return new PreparedTemplate( root, environment );
    }

    File getOrigFile()
    {
        return origFile;
    }

    StringBuffer getBuffer()
    {
        return buffer;
    }
}
