/*
 * Gives one positioned read/write cursor over one of three backings: a RandomAccessFile, an
 * in-memory byte array, or a DataInputStream. For a URL, that stream reads a buffer that a
 * background thread fills from the HTTP connection. Each read and write picks its backing by which
 * of file, input and array is set, moves pos by the bytes handled and records the outcome in stat.
 * Multi-byte values are big-endian in every backing. One of the open methods must run first to
 * choose the backing, and reads from the URL buffer wait in ensureLoaded until the loader thread
 * in run has filled past the needed position.
 */
package snow;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

class StreamBuffer implements Runnable {

    RandomAccessFile file = null; //read/write file
    DataInputStream input = null; //read only stream
    byte[] array = null; //read/write byte array
    URL url; //http stream
    URLConnection connection = null;
    InputStream stream = null;
    /**
     * Receives the HTTP body from the loader thread; input reads this same array through a
     * ByteArrayInputStream, so only bytes below loaded hold received data.
     */
    byte[] netBuffer;
    /**
     * For a URL this is the content length, or 200000 when none is given; for a plain stream it is
     * what available() reported at open.
     */
    int size; //size of file
    /**
     * Cursor shared by all backings; for an array it is also the extent that length() reports.
     */
    int pos = 0;
    /**
     * Outcome of the last operation: -1 on failure, otherwise 0 for single bytes and the byte
     * count for shorts, ints and byte runs; seek sets it only on failure.
     */
    public int stat;
    int mark;
    /**
     * Written by the loader thread and read by ensureLoaded on the reading thread, hence volatile;
     * -1 marks backings that need no loading.
     */
    volatile int loaded = 0;//loaded so far from http stream
    Thread loader = null; //loads from http stream

    byte readByte() {
        byte val = 0;
        stat = 0;
        try {
            if (file != null) { //read/write file
                val = file.readByte();
            } else if (input == null) { //read only array
                if (array != null) {
                    val = array[pos];
                }
            } else { //read only stream
                // Reading at or past size fails with stat -1 instead of waiting on the stream.
                if (pos >= size) { //return error on eof
                    stat = -1;
                    return 0;
                }
                // Byte pos needs loaded to reach pos + 1; a timeout throws here and becomes stat
                // -1 below.
                if (ensureLoaded(pos + 1)) {
                    val = input.readByte();
                }
            }
        } catch (IOException e) {
            stat = -1;
            return 0;
        }
        stat = 0;
        pos++;
        return val;
    }

    //write only to RandomAccessFile or byte array

    byte writeByte(byte val) {
        stat = 0;
        try {
            if (array == null) {
                file.writeByte(val);
            } else {
                array[pos] = val;
            }
        } catch (IOException e) {
            stat = -1;
            return 0;
        }
        stat = 0;
        pos++;
        return 1;
    }

    int readInt() {
        int val = 0;
        try {
            if (file != null) { //read/write file
                val = file.readInt();
            } else if (input == null) { //read only array
                if (array != null) {
                    // Packs four bytes most significant first, masking each so sign bits do not
                    // spread: 0x00 0x00 0x01 0x02 gives 258, and 0xFF 0xFF 0xFF 0xFE gives -2.
                    val = array[pos];
                    val &= 0xFF;
                    val <<= 8;
                    val |= (array[pos + 1] & 0xFF);
                    val <<= 8;
                    val |= (array[pos + 2] & 0xFF);
                    val <<= 8;
                    val |= (array[pos + 3] & 0xFF);
                }
            } else { //read only stream
                if (pos >= size) { //return error on eof
                    stat = -1;
                    return 0;
                }
                if (ensureLoaded(pos + 4)) {
                    val = input.readInt();
                }
            }
        } catch (IOException e) {
            stat = -1;
            return 0;
        }
        // Success leaves the byte count 4 in stat, unlike readByte, which leaves 0.
        stat = 4;
        pos += 4;
        return val;
    }

    //write only to RandomAccessFile or byte array

    int writeInt(int val) {
        try {
            if (array == null) {
                file.writeInt(val);
            } else {//store 4-byte packed int

                // Same byte order as readInt and RandomAccessFile.writeInt, so 258 is stored as 00
                // 00 01 02.
                array[pos] = (byte) ((val >> 24) & 0xFF);
                array[pos + 1] = (byte) ((val >> 16) & 0xFF);
                array[pos + 2] = (byte) ((val >> 8) & 0xFF);
                array[pos + 3] = (byte) (val & 0xFF);
            }
        } catch (IOException e) {
            stat = -1;
            return 0;
        }
        stat = 4;
        pos += 4;
        return 4;
    }

    short readShort() {
        short val = 0;
        try {
            if (file != null) { //read/write file
                val = file.readShort();
            } else if (input == null) { //read only array
                if (array != null) {
                    // The compound shift casts back to short each step, so 0x80 0x01 becomes
                    // 0x8001, read as -32767.
                    val = (short) (array[pos] & 0xFF);
                    val <<= 8;
                    val |= (short) (array[pos + 1] & 0xFF);
                }
            } else { //read only stream
                if (pos >= size) { //return error on eof
                    stat = -1;
                    return 0;
                }
                if (ensureLoaded(pos + 2)) {
                    val = input.readShort();
                }
            }
        } catch (IOException e) {
            stat = -1;
            return 0;
        }
        stat = 2;
        pos += 2;
        return val;
    }

    //write only to RandomAccessFile or byte array

    short writeShort(short val) {
        try {
            if (array == null) {
                file.writeShort(val);
            } else {//store 2-byte packed short
                array[pos] = (byte) ((val >> 8) & 0xFF);
                array[pos + 1] = (byte) (val & 0xFF);
            }
        } catch (IOException e) {
            stat = -1;
            return 0;
        }
        stat = 2;
        pos += 2;
        return 2;
    }

    int readBytes(byte[] buf, int off, int numBytes) {
        // The readable end is the file length, the whole array length (not the extent that
        // length() gives), or size for a stream. A longer request is cut short: pos 90, end 100
        // and numBytes 20 read 10 bytes.
        int end = (file != null) ? length() : (array != null) ? array.length : size;
        if (numBytes + pos > end) {
            numBytes = end - pos;
        }
        try {
            if (file != null) { //read/write file
                file.readFully(buf, off, numBytes);
            } else if (input == null) { //byte array
                System.arraycopy(array, pos, buf, off, numBytes);
            } else {
                // Waits until the whole run is in netBuffer before copying it.
                if (ensureLoaded(pos + numBytes)) {
                    input.readFully(buf, off, numBytes);
                }
            }
        } catch (IOException e) {
            stat = -1;
            return 0;
        }

        stat = numBytes;
        pos += numBytes;
        return numBytes;
    }

    //write only to RandomAccessFile or byte array

    int writeBytes(byte[] buf, int off, int numBytes) {
        try {
            // Array writes copy byte by byte from pos; otherwise the file must be open, as there
            // is no stream branch for writing.
            if (array != null) {
                for (int i = 0; i < numBytes; i++) {
                    array[pos + i] = buf[i + off];
                }
            } else {
                file.write(buf, off, numBytes);
            }
        } catch (IOException e) {
            stat = -1;
            return 0;
        }

        stat = numBytes;
        pos += numBytes;
        return numBytes;
    }

    //return pos = new offset (stat = -1 on error)
    //whence = 1, increment current pos
    //whence = 0, offset from start
    //whence = 2, end of data (offset ignored)

    int seek(int offset, int whence) {
        // Kept so that a failed move can put the cursor back.
        int opos = pos;

        try {
            if (whence == 1) { //incr current offset
                // A stream goes back by rewinding and skipping forward to the target. For the
                // ByteArrayInputStream made by the URL open, whose mark starts at 0, reset returns
                // to the start. An array backing only needs pos changed.
                if (offset < 0) { //backwards 

                    if (input == null && array == null) { //read/write file
                        file.seek(pos + offset);
                    } else if (input != null) {
                        input.reset();
                        input.skipBytes(pos + offset);
                    }
                    pos += offset;
                } else { //forwards

                    if (input == null && array == null) { //read/write file
                        file.seek(pos + offset);
                    } else if (input != null) {
                        // Only this relative forward skip checks size: pos 100 and offset 50 with
                        // size 120 fail and leave pos at 100.
                        if (pos + offset > size) { //error: skip past eof
                            pos = opos;
                            stat = -1;
                            return opos;
                        }
                        input.skipBytes(offset);
                    }
                    pos += offset;
                }
            } else if (whence == 0) { //start from 0 offset
                // An offset equal to pos matches neither branch and changes nothing.
                if (offset > pos) { //incr forward

                    if (input == null && array == null) { //read/write file
                        file.seek(offset);
                    } else if (input != null) {
                        input.skip(offset - pos);
                    }
                    pos = offset;
                } else if (pos > offset) { //incr backward

                    if (input == null && array == null) { //read/write file
                        file.seek(offset);
                    } else if (input != null) {
                        input.reset();
                        // The clamp is in the stream branch only, so the stream and pos both land
                        // at the start.
                        if (offset < 0) {
                            offset = 0;
                        }
                        input.skipBytes(offset);
                    }
                    pos = offset;
                }
            } else if (whence == 2) { //end of data

                // The offset is ignored; for an array, length() returns pos itself, so the cursor
                // stays where it is.
                pos = this.length();
                if (input == null && array == null) { //read/write file
                    file.seek(pos);
                } else if (input != null) {
                    input.reset();
                    input.skipBytes(pos);
                }
            }
        } catch (IOException e) {
            pos = opos;
            stat = -1;
            return opos;
        }
        return pos;
    }

    //mode: 0=read, 1=read/write, 2=write (truncate), 3=check exists, 4=http stream
    int open(String fname, int mode) {
        stat = 0;
        if (mode == 3) {
            File f = new File(fname);
            if (f.exists()) {
                stat = 1;
            } else {
                stat = -1;
            }
            return stat;
        }

        try {
            if (mode == 0) {
                file = new RandomAccessFile(fname, "r");
                this.input = null;
                this.size = (int) file.length();
                return 1;
            } else if (mode == 4) {
                file = null;
                url = new URL(fname);
                if (url != null) {
                    connection = url.openConnection();
                    if (connection != null) {
                        connection.connect();
                        size = connection.getContentLength(); //size of entire file!!
                        
                        // getContentLength gives -1 when the length is unknown, so a 200000-byte
                        // buffer is assumed and the loader stops there.
                        if (size <= 0) {
                            size = 200000;
                        }
                        stream = connection.getInputStream();
                        // The Defines.IBUFFSZ tail is room past size; run ends by setting loaded
                        // to size + IBUFFSZ, so a wait for any position in the buffer then
                        // succeeds.
                        netBuffer = new byte[size + Defines.IBUFFSZ];

                        input = new DataInputStream(
                                new ByteArrayInputStream(
                                netBuffer));
                        if (input != null) {
                            // The loader starts filling netBuffer at once; reads take turns with
                            // it through ensureLoaded.
                            loader = new Thread(this);
                            loader.start();
                            return 1;
                        }
                    }
                    return -2; //null url or null conn or null inputstream
                } else {
                    return -2;
                }
            } else if (mode == 1) {
                file = new RandomAccessFile(fname, "rw");
                this.input = null;
                return 1;
            } else if (mode == 2) {
                File f = new File(fname);
                if (f.exists()) {
                    // Deleting first truncates the file, since opening with rw alone keeps old
                    // bytes beyond what is written.
                    f.delete();
                }
                file = new RandomAccessFile(fname, "rw");
                this.input = null;
            }
            return 1;
        } catch (IOException e) {
            stat = -2;
            return -2;
        }
    }

    //open a DataInputStream for reading

    int open(DataInputStream input, int mode) {
        // Mode 0 takes size from available(); mode 1 reads the length from connection, which must
        // already be open. In mode 0 connection is unset, so ensureLoaded never waits. Other modes
        // change nothing and still return 1.
        stat = 0;
        try {
            if (mode == 0) {
                file = null;
                size = input.available();
                loaded = -1;
                this.input = input;
            } else if (mode == 1) {
                file = null;
                size = connection.getContentLength(); //size of entire file!!
                loaded = -1;
                this.input = input;
            }
        } catch (IOException e) {
            stat = -1;
            return -1;
        }

        return 1;
    }

    //open a byte[] object as byte array

    int open(byte[] buf, int mode) {
        // The mode is ignored; clearing file and input makes every read and write use the array,
        // and size stays 0 because length() reports pos for arrays.
        stat = 0;
        this.file = null;
        this.input = null;
        this.size = 0;
        this.loaded = -1;
        array = buf;
        return 1;
    }

    /**
     * Closes whichever backing is open and drops the network objects; errors while closing are
     * ignored, and 0 is always returned.
     */
    int close() {
        netBuffer = null;
        try {
            if (this.file != null) {
                file.close();
            } else if (input != null) {
                if (loader != null) {
                    // closing the network stream ends the loader's read
                    stream.close();
                    loader = null;
                }
                input.close();
                stream = null;
                this.input = null;
                connection = null;
            }
        } catch (IOException e) {
        }
        return 0;
    }

    int deleteFile(String fname) {
        File f = new File(fname);

        // The result of delete is not checked; 0 is returned whether or not the file existed.
        f.delete();
        return 0;
    }

    //return length of file or stream, or current position for a byte array

    int length() {
        int i = 0;
        try {
            if (file != null) {
                i = (int) file.length();
            } else if (array != null) {
                i = this.pos;
            } else if (input != null) {
                i = this.size;
            }
        } catch (IOException e) {
        }
        return i;
    }

    /**
     * Fills netBuffer in 1000-byte reads, the last asking only for what remains below size. With
     * size 2500 it asks for 1000, 1000, then 500 bytes when each read returns all it asked for.
     */
    public void run() {
        //loads from http stream
        try {
            loaded = 0;
            while (loaded < size) {
                if (loaded + 1000 < size) {
                    int l = stream.read(netBuffer, loaded, 1000);
                    if (l < 0) {
                        break;
                    }
                    loaded += l;
                } else {
                    int l = stream.read(netBuffer, loaded, (size - loaded));
                    if (l < 0) {
                        break;
                    }
                    loaded += l;
                }
            }
        } catch (IOException e) {
            loaded = size + Defines.IBUFFSZ;
        }
        // At the end of data, on a short body or on an error, loaded is pushed past every readable
        // position so that waiting readers stop. Bytes never received stay zero.
        loaded = size + Defines.IBUFFSZ;
    }

    //wait up to 30 seconds for the http loader to reach pos, else fail the read
    boolean ensureLoaded(int pos) throws IOException {
        // Backings with no HTTP connection need no waiting.
        if (connection == null) {
            return true;
        }
        if (pos < loaded) {
            return true;
        }
        // Busy-waits on the volatile loaded, checking the clock each pass, until the loader
        // reaches pos or 30 seconds pass; the exception below becomes stat -1 in the calling read.
        long max = System.currentTimeMillis() + 30000;
        do {
            if (loaded >= pos) {
                return true;
            }
        } while (max >= System.currentTimeMillis());
        throw new IOException("http stream not loaded in time");
    }
}
