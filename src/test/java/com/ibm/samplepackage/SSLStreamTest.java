/*
 * Connects two loopback sockets, writes data through SSLOutputStream over one record layer and
 * reads it through SSLInputStream over the other, checking how it splits into records and how the
 * streams behave after close. Raw bytes written straight to the client socket check the exceptions
 * read raises for alerts, for unexpected record types and for a stream that ends mid-record.
 */
package com.ibm.samplepackage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SSLStreamTest {

  Socket client, server;

  @BeforeEach
  void connect() throws IOException {
    // Port 0 picks a free port; closing the listener after accept leaves both connected sockets
    // open.
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      this.client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
      this.server = listener.accept();
    }
  }

  @AfterEach
  void disconnect() throws IOException {
    this.client.close();
    this.server.close();
  }

  @Test
  void dataArrivesInRecords() throws IOException {
    SSLOutputStream out = new SSLOutputStream(new SSLRecordLayer(this.client));
    SSLInputStream in = new SSLInputStream(new SSLRecordLayer(this.server));
    byte[] data = new byte[40000];
    for (int i=0; i<data.length; ++i) data[i] = (byte) (i * 7);
    // Forty writes of 1000 bytes are packed into fragments of at most 16384 bytes: 16384, 16384
    // and 7232.
    for (int i=0; i<data.length; i+=1000) out.write(data, i, 1000);
    out.flush();

    byte[] got = new byte[data.length];
    // read never crosses a record: 100 bytes, then the other 16284 of the first record, then the
    // whole second record, then 40000 - 32768 = 7232.
    assertEquals(100, in.read(got, 0, 100));
    assertEquals(16384 - 100, in.available());
    assertEquals(16384 - 100, in.read(got, 100, 65536));
    assertEquals(16384, in.read(got, 16384, 65536));
    assertEquals(40000 - 32768, in.read(got, 32768, 65536));
    assertArrayEquals(data, got);

    out.close();
    // Closing the writer makes the reader see end of stream as -1.
    assertEquals(-1, in.read());
    // Closing again or using a closed stream throws; closing the input stream also closes its
    // socket.
    assertThrows(IOException.class, () -> out.close());
    assertThrows(IOException.class, () -> out.write(1));
    assertThrows(IOException.class, () -> in.read(null, 0, 1));
    in.close();
    assertTrue(this.server.isClosed());
    assertThrows(IOException.class, () -> in.close());
  }

  // the failure that read raises for bytes on the wire.
  SSLException failure(int... wire) throws IOException {
    OutputStream raw = this.client.getOutputStream();
    for (int b : wire) raw.write(b);
    // Shutting output makes the reader meet end of stream right after the given bytes.
    this.client.shutdownOutput();
    SSLInputStream in = new SSLInputStream(new SSLRecordLayer(this.server));
    return assertThrows(SSLException.class, () -> in.read(new byte[10]));
  }

  @Test
  void alert() throws IOException {
    // An alert record: type 21, version 3.0, length 2, then level 2 and description 42, which the
    // message names.
    SSLException x = failure(21, 3, 0, 0, 2, 2, 42);
    assertEquals(SSLException.PEER_ALERT, x.reason);
    assertTrue(x.getMessage().contains("bad certificate"));
  }

  @Test
  void unexpectedRecord() throws IOException {
    // A handshake record of one byte is not application data, so it is refused as an unexpected
    // message.
    SSLException x = failure(22, 3, 0, 0, 1, 0);
    assertEquals(SSLException.ALERT, x.reason);
    assertEquals(SSLException.UNEXPECTED_MESSAGE, x.alert);
  }

  @Test
  void endInsideARecord() throws IOException {
    // The header promises 5 bytes but only 2 follow, so reading the fragment hits end of stream.
    assertEquals(SSLException.EOF, failure(23, 3, 0, 0, 5, 1, 2).reason);
  }

}
