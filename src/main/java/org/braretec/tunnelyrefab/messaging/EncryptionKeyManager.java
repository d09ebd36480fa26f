package org.braretec.tunnelyrefab.messaging;

import java.security.KeyPair;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Manages E2EE encryption keys for the messaging system.
 * 
 * Automatically generates and stores keys in local config.
 * Uploads public key to Supabase for other users to encrypt messages.
 * 
 * Usage:
 *   // On startup
 *   EncryptionKeyManager.initializeKeys();
 *   
 *   // To encrypt a message
 *   EncryptionResult result = EncryptionKeyManager.encryptMessage(plaintext, recipientUserId);
 *   
 *   // To decrypt a message
 *   String plaintext = EncryptionKeyManager.decryptMessage(encryptedMessage);
 */
public class EncryptionKeyManager {
    
    // Cache for recipient public keys (userId -> publicKey)
    private static final Map<String, String> publicKeyCache = new ConcurrentHashMap<>();
    
    /**
     * Volatile so the flag set on one thread is seen by others. Concurrent first calls can still
     * both reach ensureKeysExist, which is synchronized, so they run one after another.
     */
    private static volatile boolean keysInitialized = false;
    
    /**
     * Result of encryption operation.
     */
    public static class EncryptionResult {
        public final String encryptedMessage;
        public final boolean success;
        public final String errorMessage;
        
        public EncryptionResult(String encryptedMessage, boolean success, String errorMessage) {
            this.encryptedMessage = encryptedMessage;
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }
    
    /**
     * Initialize encryption keys during app startup.
     * Generates keys if they don't exist and uploads public key to Supabase.
     * 
     * Should be called once during authentication or startup.
     * 
     * @return True if initialization successful
     */
    public static boolean initializeKeys() {
        // Only a successful run sets the flag, so a failed initialization is tried again on the
        // next call.
        if (keysInitialized) {
            return true;
        }
        
        boolean result = ensureKeysExist();
        
        if (result) {
            keysInitialized = true;
            System.out.println("[Tunnely E2EE] ✓ Encryption system initialized");
        }
        
        return result;
    }
    
    /**
     * Ensure encryption keys exist.
     * Generates new keys if they don't exist.
     * 
     * @return True if keys exist or were successfully generated
     */
    private static synchronized boolean ensureKeysExist() {
        // Existing keys return early without an upload, so a public key that never reached the
        // database stays missing until verifyAndRepairPublicKey runs.
        TunnelConfig config = TunnelConfig.getInstance();
        
        // Check if keys already exist
        if (config.hasEncryptionKeys()) {
            System.out.println("[Tunnely E2EE] Keys already exist");
            return true;
        }
        
        // Generate new key pair
        System.out.println("[Tunnely E2EE] Generating new encryption keys...");
        
        try {
            // Nothing is stored until both keys have been generated and converted; an exception
            // here leaves the config unchanged.
            KeyPair keyPair = MessageEncryption.generateKeyPair();
            String publicKeyStr = MessageEncryption.publicKeyToString(keyPair.getPublic());
            String privateKeyStr = MessageEncryption.privateKeyToString(keyPair.getPrivate());
            
            // Store keys in local config (the private key is not password-protected)
            config.setPublicKey(publicKeyStr);
            config.setEncryptedPrivateKey(privateKeyStr);
            
            System.out.println("[Tunnely E2EE] ✓ Keys generated and stored locally");
            
            // Upload public key to Supabase
            SupabaseClient client = new SupabaseClient();
            boolean uploaded = client.uploadPublicKey(publicKeyStr);
            
            if (uploaded) {
                System.out.println("[Tunnely E2EE] ✓ Public key uploaded to database");
                return true;
            } else {
                System.err.println("[Tunnely E2EE] ✗ Failed to upload public key");
                // A failed upload still counts as success, so keysInitialized is set and
                // initializeKeys will not retry the upload; verifyAndRepairPublicKey re-uploads
                // later.
                return true; // Continue anyway, keys are generated locally
            }
            
        } catch (Exception e) {
            System.err.println("[Tunnely E2EE] ✗ Failed to generate keys: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Get the current user's private key.
     * 
     * @return Private key as string, or null if not available
     */
    public static String getPrivateKey() {
        TunnelConfig config = TunnelConfig.getInstance();
        String privateKey = config.getEncryptedPrivateKey();
        // An empty stored value is reported as null, and callers test for null.
        return privateKey.isEmpty() ? null : privateKey;
    }
    
    /**
     * Get the current user's public key.
     * 
     * @return Public key as string, or null if not available
     */
    public static String getPublicKey() {
        TunnelConfig config = TunnelConfig.getInstance();
        String publicKey = config.getPublicKey();
        return publicKey.isEmpty() ? null : publicKey;
    }
    
    /**
     * Fetch a recipient's public key from Supabase.
     * Uses caching to avoid repeated database queries.
     * 
     * @param recipientId User ID of the recipient
     * @return Public key as string, or null if not found
     */
    public static String fetchRecipientPublicKey(String recipientId) {
        // Uses the cache; a stale key is only replaced by calling with forceRefresh or clearing
        // the cache entry.
        return fetchRecipientPublicKey(recipientId, false);
    }
    
    /**
     * Fetch a recipient's public key from Supabase with optional cache bypass.
     * 
     * @param recipientId User ID of the recipient
     * @param forceRefresh If true, bypass cache and fetch fresh key from database
     * @return Public key as string, or null if not found
     */
    public static String fetchRecipientPublicKey(String recipientId, boolean forceRefresh) {
        // A null or empty id returns null without any database call.
        if (recipientId == null || recipientId.isEmpty()) {
            System.err.println("[Tunnely E2EE] Invalid recipient ID");
            return null;
        }
        
        // Check cache first (unless forcing refresh)
        if (!forceRefresh && publicKeyCache.containsKey(recipientId)) {
            // A cached entry counts only if it is non-empty; otherwise the key is fetched again.
            String cachedKey = publicKeyCache.get(recipientId);
            if (cachedKey != null && !cachedKey.isEmpty()) {
                System.out.println("[Tunnely E2EE] Using cached public key for: " + recipientId.substring(0, 8) + "...");
                return cachedKey;
            }
        }
        
        // Fetch from Supabase
        System.out.println("[Tunnely E2EE] Fetching public key for: " + recipientId.substring(0, 8) + "...");
        
        // A blocking network fetch on the caller's thread.
        SupabaseClient client = new SupabaseClient();
        String publicKey = client.fetchPublicKey(recipientId);
        
        // Only non-empty keys are cached. A recipient without a key is not cached, so every call
        // for them queries the database again.
        if (publicKey != null && !publicKey.isEmpty()) {
            // Cache the key
            publicKeyCache.put(recipientId, publicKey);
            System.out.println("[Tunnely E2EE] ✓ Public key cached for recipient");
        } else {
            System.out.println("[Tunnely E2EE] ⚠ Recipient has no public key (encryption not enabled)");
            // ConcurrentHashMap rejects null values, so drop any stale entry instead
            publicKeyCache.remove(recipientId);
        }
        
        // May be null or empty; callers check both.
        return publicKey;
    }
    
    /**
     * Clear cached public key for a recipient (useful if they re-enable encryption).
     * 
     * @param recipientId User ID of the recipient
     */
    public static void clearCachedPublicKey(String recipientId) {
        publicKeyCache.remove(recipientId);
        System.out.println("[Tunnely E2EE] Cleared cached key for: " + recipientId.substring(0, 8) + "...");
    }
    
    /**
     * Clear all cached public keys.
     * Call this when user logs out or wants to refresh all keys.
     */
    public static void clearAllCachedKeys() {
        publicKeyCache.clear();
        System.out.println("[Tunnely E2EE] Cleared all cached public keys");
    }
    
    /**
     * Synchronize keys with a friend before enabling encryption.
     * Verifies both users have valid keys and forces a fresh fetch of the friend's public key.
     * 
     * @param friendId User ID of the friend
     * @return SyncResult with success status or error message
     */
    public static SyncResult synchronizeKeysWithFriend(String friendId) {
        // Calls ensureKeysExist directly rather than initializeKeys, so keysInitialized is not set
        // by this path.
        System.out.println("[Tunnely E2EE] === Synchronizing Keys with Friend ===");
        
        // Step 1: Ensure our own keys exist
        if (!ensureKeysExist()) {
            return new SyncResult(false, "Failed to generate your encryption keys", null);
        }
        
        // Step 2: Bypass the cache and fetch fresh from database
        String friendPublicKey = fetchRecipientPublicKey(friendId, true);
        
        if (friendPublicKey == null || friendPublicKey.isEmpty()) {
            return new SyncResult(false, "Friend has not enabled encryption yet", null);
        }
        
        // Step 3: Validate friend's key by trying to parse it
        try {
            // Only the format is checked; the parsed key is discarded.
            MessageEncryption.stringToPublicKey(friendPublicKey);
            System.out.println("[Tunnely E2EE] ✓ Friend's public key is valid");
        } catch (Exception e) {
            System.err.println("[Tunnely E2EE] ✗ Friend's public key is invalid: " + e.getMessage());
            // The forced fetch above has already cached this key, so it is removed here to stop
            // encryptMessage from reusing it.
            clearCachedPublicKey(friendId);
            return new SyncResult(false, "Friend's encryption key is corrupted", null);
        }
        
        // Step 4: Test encryption/decryption with our own keys
        try {
            // The timestamp makes the test text differ on each call. The round trip uses only our
            // own key pair; the friend's key is only parsed.
            String testMessage = "test_sync_" + System.currentTimeMillis();
            String ourPublicKey = getPublicKey();
            String ourPrivateKey = getPrivateKey();
            
            if (ourPublicKey == null || ourPrivateKey == null) {
                return new SyncResult(false, "Your encryption keys are missing", null);
            }
            
            // Encrypt with our public key
            String encrypted = MessageEncryption.encryptWithKey(testMessage, ourPublicKey);
            
            // Decrypt with our private key
            String decrypted = MessageEncryption.decryptWithKey(encrypted, ourPrivateKey);
            
            // A round trip that decrypts to other text means the stored public and private keys do
            // not form a pair.
            if (!testMessage.equals(decrypted)) {
                return new SyncResult(false, "Your encryption keys are corrupted", null);
            }
            
            System.out.println("[Tunnely E2EE] ✓ Self-test passed");
        } catch (Exception e) {
            System.err.println("[Tunnely E2EE] ✗ Self-test failed: " + e.getMessage());
            return new SyncResult(false, "Your encryption keys are corrupted", null);
        }
        
        // Step 5: Both keys are valid and ready
        System.out.println("[Tunnely E2EE] ✓ Keys synchronized successfully");
        // friendPublicKey is set only on success; every failure result carries null.
        return new SyncResult(true, "Encryption ready", friendPublicKey);
    }
    
    /**
     * Result of key synchronization.
     */
    public static class SyncResult {
        public final boolean success;
        public final String message;
        public final String friendPublicKey; // null if failed
        
        public SyncResult(boolean success, String message, String friendPublicKey) {
            this.success = success;
            this.message = message;
            this.friendPublicKey = friendPublicKey;
        }
    }
    
    /**
     * Encrypt a plaintext message for a recipient.
     * 
     * @param plaintext Message to encrypt
     * @param recipientId User ID of the recipient
     * @return EncryptionResult with encrypted message or error
     */
    public static EncryptionResult encryptMessage(String plaintext, String recipientId) {
        // Never throws: every failure is returned as an EncryptionResult with success false and a
        // message.
        try {
            // Fetch recipient's public key
            String recipientPublicKey = fetchRecipientPublicKey(recipientId);
            
            if (recipientPublicKey == null || recipientPublicKey.isEmpty()) {
                System.err.println("[Tunnely E2EE] Recipient has no public key");
                return new EncryptionResult(
                    null, 
                    false, 
                    "Recipient has not enabled encryption"
                );
            }
            
            // Validate the key before using it
            try {
                // Checked on every call, because a cached key is reused without being parsed
                // again.
                MessageEncryption.stringToPublicKey(recipientPublicKey);
            } catch (Exception e) {
                System.err.println("[Tunnely E2EE] Recipient's public key is invalid");
                // The bad key is cleared so the next attempt fetches from the database.
                clearCachedPublicKey(recipientId); // Clear bad key
                return new EncryptionResult(
                    null,
                    false,
                    "Recipient's encryption key is invalid"
                );
            }
            
            // Encrypt message
            String encrypted = MessageEncryption.encryptWithKey(plaintext, recipientPublicKey);
            
            System.out.println("[Tunnely E2EE] ✓ Message encrypted (" + encrypted.length() + " bytes)");
            
            return new EncryptionResult(encrypted, true, null);
            
        } catch (Exception e) {
            System.err.println("[Tunnely E2EE] Encryption failed: " + e.getMessage());
            e.printStackTrace();
            return new EncryptionResult(
                null, 
                false, 
                "Encryption error: " + e.getMessage()
            );
        }
    }
    
    /**
     * Decrypt an encrypted message using our private key.
     * 
     * @param encryptedMessage Encrypted message
     * @return Plaintext message, or a placeholder text if decryption fails
     */
    public static String decryptMessage(String encryptedMessage) {
        // Never throws. Input that isEncrypted rejects is returned unchanged, so a caller cannot
        // tell plaintext from decrypted text; failures return a placeholder.
        try {
            // Check if message is actually encrypted
            if (!MessageEncryption.isEncrypted(encryptedMessage)) {
                // Already plaintext
                return encryptedMessage;
            }
            
            // Get our private key
            String privateKey = getPrivateKey();
            
            if (privateKey == null || privateKey.isEmpty()) {
                System.err.println("[Tunnely E2EE] Cannot decrypt: no private key available");
                return "[🔒 Encrypted - No keys]";
            }
            
            // Decrypt
            return MessageEncryption.decryptWithKey(encryptedMessage, privateKey);
            
        } catch (BadPaddingException e) {
            // This happens when message was encrypted with different keys
            System.err.println("[Tunnely E2EE] Decryption failed: Message encrypted with different key");
            // Each failure returns a distinct placeholder, so the UI can tell a missing key, a
            // wrong key and other errors apart.
            return "[🔒 Encrypted - Wrong key]";
        } catch (Exception e) {
            System.err.println("[Tunnely E2EE] Decryption error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return "[🔒 Encrypted - Error]";
        }
    }
    
    /**
     * Verify that our public key is in Supabase and re-upload if needed.
     * This fixes the mismatch where we have local keys but no key, or another key, in the database.
     * 
     * @return True if public key is verified or successfully re-uploaded
     */
    public static boolean verifyAndRepairPublicKey() {
        // Needs a logged-in user id, since the database key is looked up by that id.
        TunnelConfig config = TunnelConfig.getInstance();
        String userId = config.getSupabaseUserId();
        
        if (userId == null || userId.isEmpty()) {
            System.err.println("[Tunnely E2EE] Cannot verify public key: not authenticated");
            return false;
        }
        
        try {
            SupabaseClient client = new SupabaseClient();
            String dbPublicKey = client.fetchPublicKey(userId);
            
            // Accepted when the database key matches our local public key, or when there is no
            // local pair to compare. Example: no local keys but a key in the database returns true
            // without generating any.
            if (dbPublicKey != null && !dbPublicKey.isEmpty()
                    && (!config.hasEncryptionKeys() || dbPublicKey.equals(config.getPublicKey()))) {
                System.out.println("[Tunnely E2EE] ✓ Public key verified in database");
                return true;
            }
            
            // Key missing from database, or not the one of our key pair - re-upload local key
            System.out.println("[Tunnely E2EE] ⚠ Public key missing from database or not ours");
            
            // A database key that differs from ours is overwritten with the local public key.
            if (config.hasEncryptionKeys()) {
                String localPublicKey = config.getPublicKey();
                System.out.println("[Tunnely E2EE] Re-uploading existing local public key...");
                
                boolean uploaded = client.uploadPublicKey(localPublicKey);
                
                if (uploaded) {
                    System.out.println("[Tunnely E2EE] ✓ Public key re-uploaded to database");
                    return true;
                } else {
                    System.err.println("[Tunnely E2EE] ✗ Failed to re-upload public key");
                    return false;
                }
            } else {
                // No local key - generate new ones
                System.out.println("[Tunnely E2EE] Generating new encryption keys...");
                // Reached only when the database has no key and there is no local pair;
                // ensureKeysExist generates keys and tries the upload.
                return ensureKeysExist();
            }
            
        } catch (Exception e) {
            System.err.println("[Tunnely E2EE] Error verifying public key: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Reset encryption system (for logout or key rotation).
     * Clears all cached keys.
     */
    public static void reset() {
        // Keys stored in the config are kept, so the next initializeKeys finds them and does not
        // generate new ones.
        publicKeyCache.clear();
        keysInitialized = false;
        System.out.println("[Tunnely E2EE] Encryption manager reset");
    }
}
