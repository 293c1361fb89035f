package com.ibm.samplepackage;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
  * The record layer of an SSL connection.
  * Records go as plaintext, as before any cipher is agreed.
  */
class SSLRecordLayer {

  Socket conn;
  private DataInputStream in;
  private OutputStream out;
  private byte[] rec = new byte[5 + 16384]; // header, fragment being written.
  private int recL;                         // bytes in that fragment.
  private byte[] frag = new byte[0];        // fragment of the record read.
  private int fragOff;                      // next byte of it to return.

  SSLRecordLayer(Socket conn) throws IOException {
    this.conn = conn;
    this.in = new DataInputStream(conn.getInputStream());
    this.out = conn.getOutputStream();
  }

  /**
    * Mode 1 adds the data to the current fragment of that record type,
    * sending a record whenever it is full; mode 2 sends what is pending.
    */
  void write(int type, byte[] data, int off, int length, int mode)
    throws IOException {

    if (mode == 2) {
      send();
      this.out.flush();
      return;
    }
    if (this.recL > 0 && this.rec[0] != (byte) type) send();
    this.rec[0] = (byte) type;
    while (length > 0) {
      int n = Math.min(length, 16384 - this.recL);
      System.arraycopy(data, off, this.rec, 5 + this.recL, n);
      this.recL += n;
      off += n;
      length -= n;
      if (this.recL == 16384) send();
    }

  }

  // send the current fragment as a record.
  private void send() throws IOException {
    if (this.recL == 0) return;
    this.rec[1] = 3; // version 3.0
    this.rec[2] = 0;
    CL.msbf(this.recL, this.rec, 3, 2);
    this.out.write(this.rec, 0, 5 + this.recL);
    this.recL = 0;
  }

  /**
    * Read application data, or return -1 at the end of the stream.
    */
  int read(byte[] data, int off, int length) throws IOException {

    while (this.fragOff == this.frag.length) {
      int type = this.in.read();
      if (type < 0) return -1;
      byte[] frag;
      try {
        this.in.readShort(); // version
        frag = new byte[this.in.readUnsignedShort()];
        this.in.readFully(frag);
      } catch (EOFException x) {
        throw new SSLException(SSLException.EOF, 0, x);
      }
      if (type == 21) // alert
        throw new SSLException(SSLException.PEER_ALERT, frag[1] & 0xff, null);
      if (type != 23) // application data
        throw new SSLException(SSLException.ALERT, SSLException.UNEXPECTED_MESSAGE, null);
      this.frag = frag;
      this.fragOff = 0;
    }

    int n = Math.min(length, this.frag.length - this.fragOff);
    System.arraycopy(this.frag, this.fragOff, data, off, n);
    this.fragOff += n;
    return n;

  }

  /**
    * What is left of the current record, else 1 if bytes wait on the socket.
    */
  int available() throws IOException {
    int n = this.frag.length - this.fragOff;
    return (n > 0) ? n : (this.in.available() > 0 ? 1 : 0);
  }

}
