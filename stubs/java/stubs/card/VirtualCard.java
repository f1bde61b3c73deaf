/*
 * Stand-in for the smart card and its readers, reached from Card's native methods through the
 * stand-in libbm-jni (stubs/jni/bm-jni.c). The card is a PKCS#12 image made at build time
 * (stubs/card/make-cards.sh) whose store password is the card's PIN; a key's alias on the card is
 * its certificate's common name (keytool keeps image aliases in lower case). Its token information
 * and PIN come from a properties file. Settings (system properties):
 *   bm.card.image  path of the card image (PKCS#12)
 *   bm.card.info   path of the card's properties (pin, label, manufacturer, ...)
 *   bm.reader      wired (default): the card sits in a wired reader; bluetooth: in a Bluetooth
 *                  reader, reachable once BtReader.connect linked it; none: no reader at all
 */
package stubs.card;

import com.sec.enterprise.mdm.sc.bai.pin.CardInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class VirtualCard {
    public static final long CKR_OK = 0x00;
    public static final long CKR_PIN_INCORRECT = 0xa0;
    public static final long CKR_PIN_LOCKED = 0xa4;
    public static final long CKR_TOKEN_NOT_PRESENT = 0xe0;
    public static final int MAX_PIN_TRIES = 3;

    public static final String WIRED_READER = "Virtual Wired Reader 00 00";
    public static final String BLUETOOTH_READER = "Virtual Bluetooth Reader 00 00";

    private static KeyStore sImage;
    private static Properties sInfo;
    private static int sWrongPins;
    private static volatile boolean sBluetoothLinked;

    private VirtualCard() {
    }

    /** Inserts a fresh card: the image at imagePath, its PIN tries reset. */
    public static synchronized void load(String imagePath) {
        sInfo = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("bm.card.info"))) {
            sInfo.load(in);
            sImage = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream image = new FileInputStream(imagePath)) {
                sImage.load(image, sInfo.getProperty("pin").toCharArray());
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("card image " + imagePath + " unreadable", e);
        }
        sWrongPins = 0;
    }

    private static synchronized KeyStore image() {
        if (sImage == null) {
            load(System.getProperty("bm.card.image"));
        }
        return sImage;
    }

    private static String readerKind() {
        return System.getProperty("bm.reader", "wired");
    }

    /** The reader that PC/SC lists now, or null. */
    public static String visibleReader() {
        if ("wired".equals(readerKind())) {
            return WIRED_READER;
        }
        return sBluetoothLinked ? BLUETOOTH_READER : null;
    }

    /** Links or unlinks the Bluetooth reader; only a Bluetooth reader in use can be linked. */
    public static boolean linkBluetooth(boolean link) {
        sBluetoothLinked = link && "bluetooth".equals(readerKind());
        return sBluetoothLinked == link;
    }

    public static boolean isInserted() {
        return visibleReader() != null;
    }

    public static synchronized long verifyPIN(String pin) {
        if (!isInserted()) {
            return CKR_TOKEN_NOT_PRESENT;
        }
        image();
        if (sWrongPins >= MAX_PIN_TRIES) {
            return CKR_PIN_LOCKED;
        }
        if (pin == null || !pin.equals(sInfo.getProperty("pin"))) {
            sWrongPins++;
            return CKR_PIN_INCORRECT;
        }
        sWrongPins = 0;
        return CKR_OK;
    }

    public static synchronized String[] getAliases() {
        if (!isInserted()) {
            return null;
        }
        try {
            List<String> aliases = new ArrayList<String>();
            for (String entry : Collections.list(image().aliases())) {
                aliases.add(label(entry));
            }
            Collections.sort(aliases);
            return aliases.toArray(new String[aliases.size()]);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The card alias of an image entry: its certificate's common name. */
    private static String label(String entry) throws GeneralSecurityException {
        X509Certificate cert = (X509Certificate) sImage.getCertificate(entry);
        for (Rdn rdn : parse(cert.getSubjectX500Principal().getName()).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return rdn.getValue().toString();
            }
        }
        return entry;
    }

    private static LdapName parse(String name) throws GeneralSecurityException {
        try {
            return new LdapName(name);
        } catch (InvalidNameException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The image entry holding the card alias, or null. */
    private static String entry(String alias) throws GeneralSecurityException {
        for (String entry : Collections.list(image().aliases())) {
            if (label(entry).equals(alias)) {
                return entry;
            }
        }
        return null;
    }

    /** The DER certificates of the alias's chain, one after another; null for an unknown alias. */
    public static synchronized byte[] getCertChain(String alias) {
        if (!isInserted()) {
            return null;
        }
        try {
            String entry = entry(alias);
            Certificate[] chain = entry == null ? null : image().getCertificateChain(entry);
            if (chain == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Certificate cert : chain) {
                out.write(cert.getEncoded());
            }
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    public static byte[] encrypt(String alias, byte[] data, String pin, boolean padding) {
        return privateKeyOp(Cipher.ENCRYPT_MODE, alias, data, pin, padding);
    }

    public static byte[] decrypt(String alias, byte[] data, String pin, boolean padding) {
        return privateKeyOp(Cipher.DECRYPT_MODE, alias, data, pin, padding);
    }

    /** RSA with the alias's private key, after the PIN is verified as on a card login. */
    private static synchronized byte[] privateKeyOp(int mode, String alias, byte[] data, String pin, boolean padding) {
        if (data == null || verifyPIN(pin) != CKR_OK) {
            return null;
        }
        try {
            String entry = entry(alias);
            PrivateKey key = entry == null ? null : (PrivateKey) image().getKey(entry, pin.toCharArray());
            if (key == null) {
                return null;
            }
            Cipher rsa = Cipher.getInstance(padding ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding", "SunJCE");
            rsa.init(mode, key);
            return rsa.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static synchronized Object getCardInfo() {
        if (!isInserted()) {
            return null;
        }
        image();
        CardInfo info = new CardInfo();
        info.label = bytes("label");
        info.manufacturerID = bytes("manufacturer");
        info.model = bytes("model");
        info.serialNumber = bytes("serial");
        info.flags = Long.parseLong(sInfo.getProperty("flags"));
        info.ulMaxPinLen = Long.parseLong(sInfo.getProperty("maxPinLength"));
        info.ulMinPinLen = Long.parseLong(sInfo.getProperty("minPinLength"));
        info.hardwareVersion = version("hardwareVersion");
        info.firmwareVersion = version("firmwareVersion");
        return info;
    }

    private static byte[] bytes(String key) {
        return sInfo.getProperty(key).getBytes(StandardCharsets.US_ASCII);
    }

    private static CardInfo.Version version(String key) {
        String[] parts = sInfo.getProperty(key).split("\\.");
        return new CardInfo.Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }
}
