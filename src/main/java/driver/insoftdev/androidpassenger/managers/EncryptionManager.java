package driver.insoftdev.androidpassenger.managers;

import android.util.Base64;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.SCCardDetails;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Converts a card between the plain CardDetails the app works with and the SCCardDetails the
 * server stores. The number, expiry, CVC and holder ID travel only inside details, encrypted with
 * AES (CBC, PKCS5 padding, a random IV per encryption). The key is the SHA-256 of the company ID
 * and the client ID, so a card stored for one client of one company opens only for that client.
 * details is Base64 of the IV followed by the cipher text.
 */
public class EncryptionManager {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * The encrypted part of a card.
     */
    private static class CardSecrets {
        String card_number;
        String expiry_month;
        String expiry_year;
        String cvc;
        String cardHolderID;
    }

    /**
     * Null when the card is null or the encryption fails; the caller then sends nothing.
     */
    public static SCCardDetails encryptCard(CardDetails card) {
        if (card == null)
            return null;
        try {
            String id_client = clientIDFor(card.id_client);

            CardSecrets secrets = new CardSecrets();
            secrets.card_number = card.card_number;
            secrets.expiry_month = card.expiry_month;
            secrets.expiry_year = card.expiry_year;
            secrets.cvc = card.cvc;
            secrets.cardHolderID = card.cardHolderID;
            byte[] plain = new Gson().toJson(secrets).getBytes("UTF-8");

            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(id_client), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);

            byte[] details = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, details, 0, iv.length);
            System.arraycopy(encrypted, 0, details, iv.length, encrypted.length);

            SCCardDetails serverCard = new SCCardDetails();
            serverCard.id_card = card.id_card;
            serverCard.id_client = id_client;
            serverCard.card_owner = card.card_owner;
            serverCard.details = Base64.encodeToString(details, Base64.NO_WRAP);
            return serverCard;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when there is no stored card, or its details cannot be decrypted (another client's or
     * company's key, or damaged data).
     */
    public static CardDetails decryptCard(SCCardDetails serverCard) {
        if (serverCard == null || serverCard.details == null)
            return null;
        try {
            String id_client = clientIDFor(serverCard.id_client);

            byte[] details = Base64.decode(serverCard.details, Base64.NO_WRAP);
            if (details.length <= IV_LENGTH)
                return null;
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, keyFor(id_client), new IvParameterSpec(details, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(details, IV_LENGTH, details.length - IV_LENGTH);

            CardSecrets secrets = new Gson().fromJson(new String(plain, "UTF-8"), CardSecrets.class);
            if (secrets == null)
                return null;

            CardDetails card = new CardDetails();
            card.id_card = serverCard.id_card;
            card.id_client = id_client;
            card.card_owner = serverCard.card_owner;
            card.card_number = secrets.card_number;
            card.expiry_month = secrets.expiry_month;
            card.expiry_year = secrets.expiry_year;
            card.cvc = secrets.cvc;
            card.cardHolderID = secrets.cardHolderID;
            return card;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The card's own client ID, else the logged-in client's.
     */
    private static String clientIDFor(String id_client) {
        if (id_client == null && AccountManager.getInstance().Client != null)
            return AccountManager.getInstance().Client.id_client;
        return id_client;
    }

    private static SecretKeySpec keyFor(String id_client) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] key = digest.digest((AppSettings.CSCompanyID + "|" + id_client).getBytes("UTF-8"));
        return new SecretKeySpec(key, "AES");
    }

}
