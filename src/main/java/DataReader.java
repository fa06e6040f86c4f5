import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a resource in the order its file was written. A read past the end, or any other
 * IOException, gives -1 for a byte, 0 for an int and "" for a string, since no caller catches.
 */
public final class DataReader
{
    private DataInputStream input;

    public DataReader(InputStream stream)
    {
        input = new DataInputStream(stream);
    }

    public byte readByte()
    {
        try
        {
            return input.readByte();
        }
        catch(IOException e)
        {
            return -1;
        }
    }

    /**
     * Big-endian, as DataOutputStream writes it.
     */
    public int readInt()
    {
        try
        {
            return input.readInt();
        }
        catch(IOException e)
        {
            return 0;
        }
    }

    public String readString()
    {
        try
        {
            return input.readUTF();
        }
        catch(IOException e)
        {
            return "";
        }
    }
}
