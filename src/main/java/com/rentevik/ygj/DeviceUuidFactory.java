package com.rentevik.ygj;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Produces one UUID per install, shared by all instances through a static field and kept in the
 * settings_info preferences.
 */
public class DeviceUuidFactory {

    protected static final String PREFS_DEVICE_ID = "device_id";

    protected static volatile UUID uuid;

    public DeviceUuidFactory(Context context) {

        // Double-checked locking: the volatile field makes the UUID built inside the lock visible
        // to threads that skip the lock.
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    //读取本地文件
                    final SharedPreferences prefs = context.getSharedPreferences(CommonInfo.SETTINGS_INFO, Context.MODE_PRIVATE);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);

                    // A stored value always wins, so the UUID stays fixed for the install even if
                    // the Widevine ID later changes or cannot be read.
                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        uuid = UUID.fromString(id);
                    } else {
                        final String widevineId = getWidevineId(); //驱动提供的

                        // Derive a name-based UUID from the Widevine device ID
                        byte[] key;
                        try {
                            key = widevineId.getBytes("utf8");

                        } catch (UnsupportedEncodingException e) {
                            //不应该发生
                            throw new RuntimeException(e);
                        }

                        // Name-based UUID, so the same ID text always gives the same UUID. Without a
                        // Widevine ID a random UUID is kept instead. commit writes synchronously, so
                        // the value is saved before the constructor returns.
                        uuid = widevineId.isEmpty() ? UUID.randomUUID() : UUID.nameUUIDFromBytes(key);

                        // Write the value out to the prefs file
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                    }
                }
            }
        }
    }

    /**
     * Returns the UUID for the current device, derived from the Widevine device ID (random
     * when there is none) and persisted to SharedPreferences.
     */
    public UUID getDeviceUuid() {

        return uuid;
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    //得到widevine的设备ID
    private static String getWidevineId() {

        // Stays empty when MediaDrm cannot be created or queried, since the catch swallows the
        // error; the caller then keeps a random UUID.
        String sID = "";

        // Generate a unique ID using the MediaDrm Api
        UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        MediaDrm mediaDrm = null;;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            final byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            final MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(id);
            final byte[] bytes = sha.digest();
            sID = bytesToHex(bytes);

        } catch (Exception ex) {

        }finally {
            // Released in finally so the DRM object is freed even when reading or hashing fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if(mediaDrm != null)
                    mediaDrm.release();

            } else {
                if(mediaDrm != null)
                    mediaDrm.release();
            }
        }

        return sID;
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0..255 so the shifts index the table
            // correctly; e.g. byte 0xA7 (-89) gives 167, high nibble 10 'A', low nibble 7 '7'. A
            // 32-byte SHA-256 digest yields 64 characters.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
