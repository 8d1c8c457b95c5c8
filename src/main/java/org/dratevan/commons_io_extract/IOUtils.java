/*
 * Reads a whole byte stream into a String by wrapping it in a charset-decoding reader and pumping
 * characters through a fixed buffer into an in-memory writer. toString delegates to copy, which
 * delegates to copyLarge, and a separate byte-level copyLarge moves raw bytes between streams the
 * same way. None of the methods close the streams they are given, so the caller keeps ownership of
 * them.
 */
package org.dratevan.commons_io_extract;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Provides utility methods for working with the I/O.
 * <p>
 * This class provides utility methods for input and output operations.
 * This are extracted parts from apache-commons-io libraries
 * </p>
 */
public class IOUtils
{
    private static final int EOF = -1;
    /**
     * 4096 elements, the size of the char buffer allocated for each Reader copy.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    public static String toString( final InputStream input) throws IOException
    {
        return toString( input, Charset.defaultCharset());
    }

    public static String toString( final InputStream input, final Charset charset) throws IOException
    {
        final StringBuilderWriter stringBuilderWriter = new StringBuilderWriter();
        copy(input, stringBuilderWriter, charset);
        return stringBuilderWriter.toString();
    }

    public static void copy(final InputStream input, final Writer writer, final Charset inputCharset) throws IOException
    {
        // Charsets.toCharset turns a null charset into the platform default, so a null
        // inputCharset decodes with the default.
        final InputStreamReader reader = new InputStreamReader(input, Charsets.toCharset(inputCharset));
        copy(reader, writer);
    }

    public static int copy(final Reader reader, final Writer writer) throws IOException
    {
        final long count = copyLarge(reader, writer);
        // A count above Integer.MAX_VALUE, such as 3,000,000,000 chars, cannot fit in an int, so
        // -1 is returned instead; copyLarge gives the real count.
        if (count > Integer.MAX_VALUE)
        {
            return EOF;
        }
        return (int) count;
    }

    public static long copyLarge(final Reader reader, final Writer writer) throws IOException
    {
        return copyLarge(reader, writer, new char[DEFAULT_BUFFER_SIZE]);
    }

    public static long copyLarge(final InputStream inputStream, final OutputStream outputStream, final byte[] buffer) throws IOException
    {
        long total = 0;
        int bytesRead;
        // A read of 0 bytes just loops again; only -1 ends the copy.
        while ( EOF != ( bytesRead = inputStream.read( buffer ) ) )
        {
            outputStream.write(buffer, 0, bytesRead);
            total += bytesRead;
        }
        return total;
    }

    public static long copyLarge(final Reader reader, final Writer writer, final char[] buffer) throws IOException
    {
        long count = 0;
        int n;
        while ( EOF != (n = reader.read( buffer )) )
        {
            writer.write( buffer, 0, n );
            count += n;
        }
        return count;
    }
}
