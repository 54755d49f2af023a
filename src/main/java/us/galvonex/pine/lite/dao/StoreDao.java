/*
 * Keeps Store objects in a private SharedPreferences file, one string entry per store keyed by
 * host and username, with the password RSA-encrypted. Saving clones the store and replaces the
 * clone's password with the Base64 of its ciphertext under the public key. It then stores the
 * Base64 of the clone's Java serialization, and loading reverses those steps with the private key.
 * The key pair is set up in the constructor: the public key lives in the same preferences file
 * under a reserved name and the private key in an app-private file. Both must exist to be reused,
 * otherwise a fresh pair is generated and written. Listing skips the reserved entry.
 */
package us.galvonex.pine.lite.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;

import us.galvonex.pine.lite.domain.Store;

public class StoreDao {

    
    /**
     * Each of the three checked exceptions only wraps its cause, grouping the crypto, I/O and
     * serialization failures by operation: reading stores, setting up keys, or writing a store.
     */
    public static class LoadingException extends Exception {
        private static final long serialVersionUID = 8768382677431649796L;
        public LoadingException(Throwable throwable) {
            super(throwable);
        }
    }
    
    public static class KeyLoadingException extends Exception {
        private static final long serialVersionUID = 8491472790846497048L;
        public KeyLoadingException(Throwable throwable) {
            super(throwable);
        }
    }

    public static class SavingException extends Exception {
        private static final long serialVersionUID = 3458083349923958226L;
        public SavingException(Throwable throwable) {
            super(throwable);
        }
    }
    
    /**
     * Store entries and the public key share this one file.
     */
    public static final int SHARED_PREFERENCES_MODE = Context.MODE_PRIVATE;
    public static final String SHARED_PREFERENCES_NAME = "stores";

    private static final String PUBLIC_KEY_PREFERENCE_NAME = "stores-public.key";
    private static final String PRIVATE_KEY_FILE = "stores-private.key";

    private Context context = null;
    private KeyPair keys = null;

    public StoreDao(Context context) throws KeyLoadingException {
        this.context = context;

        try {
            // Existing keys are reused only when both the preference entry and the private key
            // file are present; if either is missing, createNewKeys overwrites both.
            this.keys = getPreferences().contains(PUBLIC_KEY_PREFERENCE_NAME) && this.context.getFileStreamPath(PRIVATE_KEY_FILE).exists() ? loadExistingKeys() : createNewKeys();
        } catch (NoSuchAlgorithmException e) {
            throw new KeyLoadingException(e);
        } catch (InvalidKeySpecException e) {
            throw new KeyLoadingException(e);
        } catch (IOException e) {
            throw new KeyLoadingException(e);
        }
    }

    /**
     * Only the argument's host and username are used, to build the lookup key; returns null when
     * no entry exists, otherwise a new Store with the decrypted password.
     */
    public Store load(Store store) throws LoadingException {
        Store result = null;

        String serializedObjectEncoded = getPreferences().getString(getKey(store), null);
        if (serializedObjectEncoded != null) {
            try {
                result = deserialize(serializedObjectEncoded);
            } catch (StreamCorruptedException e) {
                throw new LoadingException(e);
            } catch (InvalidKeyException e) {
                throw new LoadingException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new LoadingException(e);
            } catch (NoSuchPaddingException e) {
                throw new LoadingException(e);
            } catch (IllegalBlockSizeException e) {
                throw new LoadingException(e);
            } catch (BadPaddingException e) {
                throw new LoadingException(e);
            } catch (IOException e) {
                throw new LoadingException(e);
            } catch (ClassNotFoundException e) {
                throw new LoadingException(e);
            }

        }

        return result;
    }

    public List<Store> loadAll() throws LoadingException {
        List<Store> stores = new ArrayList<Store>();

        Map<String, ?> serializedObjects = getPreferences().getAll();
        // Every entry other than the public key is taken to be a serialized store; the first entry
        // that fails to decode or decrypt aborts the whole load.
        for (Map.Entry<String, ?> serializedObject : serializedObjects.entrySet()) {
            String entryKey = serializedObject.getKey();
            if (!entryKey.equals(PUBLIC_KEY_PREFERENCE_NAME)) {
                try {
                    stores.add(deserialize(serializedObject.getValue().toString()));
                } catch (StreamCorruptedException e) {
                    throw new LoadingException(e);
                } catch (InvalidKeyException e) {
                    throw new LoadingException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new LoadingException(e);
                } catch (NoSuchPaddingException e) {
                    throw new LoadingException(e);
                } catch (IllegalBlockSizeException e) {
                    throw new LoadingException(e);
                } catch (BadPaddingException e) {
                    throw new LoadingException(e);
                } catch (IOException e) {
                    throw new LoadingException(e);
                } catch (ClassNotFoundException e) {
                    throw new LoadingException(e);
                }
            }
        }

        // The preferences map has no defined order, so the list is sorted by Store's natural
        // ordering.
        Collections.sort(stores);

        return stores;
    }

    public void save(Store store) throws SavingException {
        // A null store is ignored; the edit is committed only after encryption succeeds, so a
        // failure leaves the file unchanged.
        if (store != null) {
            SharedPreferences.Editor editor = getEditor();
            try {
                // If host or username changes, a new entry is written and the old one stays.
                editor.putString(getKey(store), serialize(store));
            } catch (InvalidKeyException e) {
                throw new SavingException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new SavingException(e);
            } catch (NoSuchPaddingException e) {
                throw new SavingException(e);
            } catch (IllegalBlockSizeException e) {
                throw new SavingException(e);
            } catch (BadPaddingException e) {
                throw new SavingException(e);
            } catch (IOException e) {
                throw new SavingException(e);
            }
            editor.commit();
        }
    }

    /**
     * Removes the entry under the same host and username key that save writes.
     */
    public void delete(Store store) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(getKey(store));
        editor.commit();
    }

    private String serialize(Store store) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String serialized = null;

        Cipher cipher = Cipher.getInstance("RSA");

        if (store == null) {
            serialized = null;
        } else {
            Store copy = (Store) store.clone();

            cipher.init(Cipher.ENCRYPT_MODE, this.keys.getPublic());
            // The whole UTF-8 password is encrypted in a single doFinal, so it must fit in one RSA
            // block of the key; a longer one raises IllegalBlockSizeException, which save reports
            // as SavingException.
            byte[] data = cipher.doFinal(copy.getPassword().getBytes("UTF-8"));
            // The ciphertext is Base64-encoded so it fits the String password field.
            copy.setPassword(new String(Base64.encodeBase64(data), "UTF-8"));

            // The outer Base64 turns the serialized bytes into text for putString.
            serialized = new String(Base64.encodeBase64(SerializationUtils.serialize(copy)), "UTF-8");
        }

        return serialized;
    }

    private Store deserialize(String serializedObjectEncoded) throws StreamCorruptedException, IOException, ClassNotFoundException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Store store = null;

        Cipher cipher = Cipher.getInstance("RSA");

        if (serializedObjectEncoded == null) {
            store = null;
        } else {
            // Deserializes first and then decrypts the password field in place, reversing
            // serialize; input not produced by serialize under the current key pair makes
            // deserialization or decryption throw.
            store = (Store) SerializationUtils.deserialize(Base64.decodeBase64(serializedObjectEncoded.getBytes("UTF-8")));

            cipher.init(Cipher.DECRYPT_MODE, this.keys.getPrivate());
            byte[] data = cipher.doFinal(Base64.decodeBase64(store.getPassword().getBytes("UTF-8")));
            store.setPassword(new String(data, "UTF-8"));
        }

        return store;
    }

    private String getKey(Store store) {
        // For example, host "h" and username "u" give the key "h: u".
        return String.format("%s: %s", store.getHost(), store.getUsername());
    }

    private SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, SHARED_PREFERENCES_MODE);
    }

    private KeyPair loadExistingKeys() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        InputStream stream = null;

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        // The public key is stored as Base64 of its X.509 encoding and the private key file holds
        // raw PKCS#8 bytes, matching what createNewKeys writes.
        byte[] publicKeyData = Base64.decodeBase64(getPreferences().getString(PUBLIC_KEY_PREFERENCE_NAME, null).getBytes("UTF-8"));
        
        byte[] privateKeyData = null;
        try {
            stream = context.openFileInput(PRIVATE_KEY_FILE);
            privateKeyData = IOUtils.toByteArray(stream);
        } finally {
            IOUtils.closeQuietly(stream);
        }

        return new KeyPair(keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyData)), keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyData)));
    }

    private KeyPair createNewKeys() throws NoSuchAlgorithmException, IOException {
        OutputStream stream = null;

        SharedPreferences.Editor editor = getEditor();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();

        editor.putString(PUBLIC_KEY_PREFERENCE_NAME, new String(Base64.encodeBase64(keyPair.getPublic().getEncoded()), "UTF-8"));
        // The public key is committed before the private key file is written; if that write fails,
        // the file is absent and the next constructor generates a new pair again.
        editor.commit();

        try {
            stream = context.openFileOutput(PRIVATE_KEY_FILE, Context.MODE_PRIVATE);
            stream.write(keyPair.getPrivate().getEncoded());
        } finally {
            IOUtils.closeQuietly(stream);
        }

        return keyPair;
    }

}
