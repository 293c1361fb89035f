package com.ibm.samplepackage;

import java.io.IOException;
import java.io.OutputStream;

/**
  * Output stream to SSL connection.
  */
class SSLOutputStream extends OutputStream {

  private SSLRecordLayer recordLayer;
  private byte[] one_byte;

  SSLOutputStream(SSLRecordLayer recordLayer) {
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
    * Flush any accumulated data left in the current plaintext data
    * fragment out through the record layer.
    */
  public synchronized void flush() throws IOException {
    if (this.recordLayer == null) throw new IOException();
    this.recordLayer.write(23, null, 0, 0, 2);
  }

  /** 
    * Writes a single byte.
    */
  public synchronized void write(int data) throws IOException {
    one_byte[0] = (byte) data;
    write(one_byte, 0, 1);
  }

  /** 
    * Equivalent to write(data, 0, data.length).
    */
  public void write(byte[] data) throws IOException {
    write(data, 0, data.length);
  }

  /**
    * Write data to the record layer.
    * @param data A byte array to get data from.
    * @param off The offset within the data buffer to start reading from.
    * @param length The number of bytes to extract from the buffer.
    * @throws IOException If the stream is already closed.
    */
  public synchronized void write(byte[] data, int off, int length)
    throws IOException {
    if (this.recordLayer == null) throw new IOException(); 
    this.recordLayer.write(23, data, off, length, 1);
  }
}
