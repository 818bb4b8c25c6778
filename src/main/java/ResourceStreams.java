import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceStreams {
    // opens the class-path resource named by the id, such as /1
    public static DataInputStream open(int id) {
        return new DataInputStream(ResourceStreams.class.getResourceAsStream("/" + id));
    }

    public static void close(InputStream in) {
        // A stream that never opened may be passed in.
        if (in == null)
            return;
        try {
            // A failed close is dropped, so this never throws.
            in.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
