package com.ibm.samplepackage;

import java.io.IOException;
import java.io.InputStream;

/**
  * Data stream from SSL connection.
  */
class SSLInputStream extends InputStream {

  private SSLRecordLayer recordLayer;
  private byte[] one_byte;

  SSLInputStream(SSLRecordLayer recordLayer) {
    this.recordLayer = recordLayer;
    this.one_byte = new byte[1];
  }

  /**
    * Closes the stream.
    * Closing the stream is equivalent to closing the socket.
    * Throws an exception if the stream is already closed.
    */
  public void close() throws IOException {
    if (this.recordLayer == null) throw new IOException();
    this.recordLayer.conn.close();
    this.recordLayer = null;
  }

  /** 
    * Equivalent to read(data, 0, data.length).
    */
  public int read(byte[] data) throws IOException {
    return read(data, 0, data.length);
  }

  /** 
    * Reads a single byte, or returns -1 at the end of the stream.
    */
  public synchronized int read() throws IOException {
    if (this.read(one_byte, 0, 1) == -1) return -1;
    else return one_byte[0] & 0xff;
  }

  /**
    * Read available data from the stream into the buffer.
    * @param data A byte array to read data into.
    * @param off The offset within the data buffer to start writing at.
    * @param length The maximum number of bytes to read into the buffer.
    * @returns The number of bytes actually read or optionally -1.
    * @throws IOException If stream is already closed, data is null,
    *         length is not positive, or connection failure occurs
    *         (cleanly or not).
    * @see #available
    */
  public synchronized int read(byte[] data, int off, int length)
    throws IOException {
    if (this.recordLayer == null || data == null || length <= 0)
      throw new IOException();
    return this.recordLayer.read(data, off, length);
  }

  /**
    * Return the amount of data available for non-blocking read.
    * Since some of what is available may be control data this
    * is loosely speaking a lower bound. The "truth" is that
    * any number greater than 0 indicates that the next
    * call to read should return successfully. Thus, the
    * way this method should be used is merely to ensure
    * availability of data before a read.
    * @returns The amount of data available for read.
    * @throws IOException If stream is already closed, or
    *         connection failure occurs (cleanly or not).
    * @see #read
    */
  public int available() throws IOException {
    if (recordLayer == null) throw new IOException();
    else return recordLayer.available();
  }

 
}
