package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileUtil {

    /**
     * path names a directory, and "/" is appended before opening. includeHidden is passed to
     * list("*", includeHidden). Names are gathered in a 9999-slot scratch array and then copied
     * into an array of the exact count, so more than 9999 entries throws inside the try and yields
     * null.
     */
    public static final String[] listFiles(String path, boolean includeHidden) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer("file:///").append(path).append("/").toString());
            String[] strArr2 = new String[9999];
            int i = 0;
            Enumeration list = connection.list("*", includeHidden);
            while (list.hasMoreElements()) {
                strArr2[i] = list.nextElement().toString();
                i++;
            }
            String[] strArr3 = new String[i];
            for (int i2 = 0; i2 < i; i2++) {
                strArr3[i2] = strArr2[i2];
            }
            connection.close();
            return strArr3;
        } catch (Exception e) {
            System.out.println(e);
            // Any failure, including the connection not being a FileConnection, is printed and
            // returns null; the connection is closed if it was opened.
            close(null, connection);
            return null;
        }
    }

    /**
     * Root names are returned as FileSystemRegistry gives them. The same 9999-slot copy as
     * listFiles applies, and any failure returns null.
     */
    public static final String[] listRoots() {
        try {
            String[] strArr2 = new String[9999];
            int i = 0;
            Enumeration listRoots = FileSystemRegistry.listRoots();
            while (listRoots.hasMoreElements()) {
                strArr2[i] = listRoots.nextElement().toString();
                i++;
            }
            String[] strArr3 = new String[i];
            for (int i2 = 0; i2 < i; i2++) {
                strArr3[i2] = strArr2[i2];
            }
            return strArr3;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * false covers both a missing file and a failure to open or query, so the two cannot be told
     * apart.
     */
    public static final boolean exists(String path) {
        boolean z = false;
        try {
            FileConnection connection = (FileConnection) Connector.open(new StringBuffer("file:///").append(path).toString());
            z = connection.exists();
            connection.close();
        } catch (Exception e) {
        }
        return z;
    }

    /**
     * Creates the file if missing, else empties it first. Returns true only when the write and both
     * closes succeed.
     */
    public static final boolean writeFile(String path, byte[] data) {
        boolean z = false;
        System.out.println("a");
        FileConnection connection = null;
        OutputStream openOutputStream = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer("file:///").append(path).toString());
            // An existing file is truncated to 0 before writing, so older content longer than data
            // cannot remain after the new bytes.
            if (!connection.exists()) {
                connection.create();
            } else {
                connection.truncate(0);
            }
            openOutputStream = connection.openOutputStream();
            openOutputStream.write(data);
            openOutputStream.close();
            connection.close();
            z = true;
        } catch (Exception e) {
            close(openOutputStream, connection);
        }
        return z;
    }

    /**
     * Returns null if any step throws. The file size is cast to int and that many bytes are read.
     */
    public static final byte[] readFile(String path) {
        System.out.println("b");
        byte[] data = null;
        System.out.println("c");
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer("file:///").append(path).toString());
            InputStream openInputStream = connection.openInputStream();
            // fileSize is cast to int. If readFully gets fewer bytes than that, it throws
            // EOFException, and the result is null.
            data = new byte[(int) connection.fileSize()];
            new DataInputStream(openInputStream).readFully(data);
            openInputStream.close();
            connection.close();
        } catch (Exception e) {
            data = null;
            close(null, connection);
        }
        return data;
    }

    /**
     * As with exists, false is returned both for a plain file and for any failure.
     */
    public static final boolean isDirectory(String path) {
        boolean z = false;
        try {
            FileConnection connection = (FileConnection) Connector.open(new StringBuffer("file:///").append(path).toString());
            z = connection.isDirectory();
            connection.close();
        } catch (Exception e) {
        }
        return z;
    }

    /**
     * true means delete and close both returned normally. An exception from either leaves the
     * result false and closes the connection.
     */
    public static final boolean deleteFile(String path) {
        boolean z = false;
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(new StringBuffer("file:///").append(path).toString());
            connection.delete();
            connection.close();
            z = true;
        } catch (Exception e) {
            close(null, connection);
        }
        return z;
    }

    /**
     * Closes what a step that threw left open; a close that throws as well is ignored.
     */
    private static void close(OutputStream stream, Connection connection) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }
}
