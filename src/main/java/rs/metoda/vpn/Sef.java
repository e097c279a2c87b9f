/*
 * Keeps named strings AES-GCM encrypted in the private SharedPreferences file "sef". One Keystore
 * key under ALIAS is created on first use and reused for every entry afterwards. sacuvaj encrypts
 * and stores "base64(IV):base64(ciphertext)". procitaj reverses that and returns null for anything
 * it cannot read, and obrisi drops an entry.
 */
package rs.metoda.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Шифровано складиште подешавања. Тајни кључ живи у Android Keystore-у
 * (AES/GCM), а SharedPreferences чува само IV + шифрат.
 */
final class Sef {

    private static final String ALIAS = "metoda_vpn_sef";

    private final SharedPreferences prefs;

    Sef(Context context) {
        prefs = context.getSharedPreferences("sef", Context.MODE_PRIVATE);
    }

    /**
     * The keystore must be loaded before it is queried. After that an existing key is returned, or
     * a 256-bit GCM key without padding is generated.
     */
    private SecretKey kljuc() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    /** Cuva `vrednost` šifrovano pod ključem; `null` briše ga. Greška u šifrovanju briše ga. */
    void sacuvaj(String ime, String vrednost) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, kljuc());
            // The cipher picks a new IV for each call. Base64 never outputs ':', so that separator
            // stays unambiguous.
            byte[] iv = c.getIV();
            // A null vrednost throws here, so the catch below removes the entry, which is how null
            // deletes.
            byte[] sifrovano = c.doFinal(vrednost.getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString(ime, Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(sifrovano, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            prefs.edit().remove(ime).apply(); // bolje bez zapisa nego zapis koji se ne da pročitati
        }
    }

    /** Čita pa dešifruje; vraća null bez zapisa ili na bilo kojoj grešci. */
    String procitaj(String ime) {
        String sacuvano = prefs.getString(ime, null);
        if (sacuvano == null) return null;
        try {
            // With a limit of 2 the text splits at the first colon. Without a colon, delovi[1]
            // fails and null is returned.
            String[] delovi = sacuvano.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits. If the key was regenerated or the data altered, doFinal throws
            // and the result is null.
            c.init(Cipher.DECRYPT_MODE, kljuc(),
                    new GCMParameterSpec(128, Base64.decode(delovi[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(delovi[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    void obrisi(String ime) {
        prefs.edit().remove(ime).apply();
    }
}
