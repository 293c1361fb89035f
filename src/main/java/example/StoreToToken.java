package example;

import com.ibm.samplepackage.SSLCert;
import com.ibm.samplepackage.SSLName;
import com.ibm.samplepackage.SSLPKCS11Token;
import com.ibm.samplepackage.SSLPKCS7Token;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
  * Reads a PKCS#7 certificate store, prints the names of its
  * certificates and adds them to a PKCS#11 token.
  * Usage: StoreToToken store.p7b PIN
  */
public class StoreToToken {

  public static void main(String[] args) throws Exception {

    SSLPKCS7Token store = new SSLPKCS7Token();
    store.open(Files.readAllBytes(Paths.get(args[0])));

    SSLPKCS11Token token = new SSLPKCS11Token("example");
    token.open(args[1]);

    for (int i=0; i<store.nCerts; ++i) {
      SSLCert cert = store.certs[i];
      System.out.println("subject: " + cert.subjectName());
      System.out.println("issuer:  " + cert.issuerName());
      token.add(cert, cert.subjectName().getComponent(SSLName.CN, 0));
    }

    System.out.println();
    System.out.println(token);
    for (int i=0; i<token.nCerts; ++i)
      System.out.println("label " + token.certs[i].label + ", flags "
                         + token.certs[i].flags + ", type " + token.certs[i].type);

  }

}
