/*
 * Parses a BLE advertisement scan record laid out as an iBeacon frame into a Beacon, and logs a
 * hex dump of every record it is given. The static filters idFilter, majorFilter and uuidFilter
 * are shared by all parse calls. They reject frames by the two bytes at offsets 5–6, by the major
 * value or by the UUID, and 0, null or empty means accept any. Two beacons are equal when both the
 * device address and the short id match, and hashCode is built from the same two strings so
 * beacons can be used as set members or map keys.
 */
package com.melvidor.neopopband.ble.beacon;

import android.util.Log;

public  class Beacon
{
    /**
     * Lowercase digits used by toHex, so UUID strings come out lowercase; this is why uuidFilter
     * is compared ignoring case.
     */
    private static final char[] hexDigits = new char[] {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    /**
     * Compared as a 16-bit big-endian value against bytes 5 and 6: for example 0x1234 requires
     * byte 5 == 0x12 and byte 6 == 0x34, while 0 disables the check.
     */
    public static int idFilter = 0;
    public static String uuidFilter = null;
    public static int majorFilter = 0;

    protected String uuid;
    protected int major;
    protected int minor;
    protected String majorHex;
    protected String minorHex;
    protected int flags;
    protected int txPower;
    protected String txPowerLabel;
    protected String address;
    protected int rssi;
    protected String shortId;
    protected Double distance = null;
    protected boolean isSpecial;

    protected Beacon()
    {
    }

    public static Beacon parse(byte[] scanRecord, int rssi, String deviceAddress)
    {
        // hex dump of the raw scan record
        StringBuilder sb = new StringBuilder();
        // Each dump row holds 16 bytes, with ": " inserted before the ninth byte and a newline
        // after the sixteenth.
        for ( int i = 0; i < scanRecord.length; i++)
        {
            if ((i%16) == 8)
                sb.append(": ");
            sb.append(String.format("%02X ", scanRecord[i]));
            if ((i%16) == 15)
                sb.append("\n");
        }
        Log.i("MelviDorBeacon", sb.toString());

        // Stays null and is returned as null when the length or prefix check fails, or when the
        // id, major or UUID filter rejects the frame. Requiring length > 29 guarantees that index
        // 29, the last byte read below, exists.
        Beacon result = null;
        // iBeacon prefix: type 0x02, length 0x15
        if (scanRecord.length > 29 &&
                (scanRecord[7] & 0xFF) == 0x02 &&
                (scanRecord[8] & 0xFF) == 0x15 )
        {
            if (idFilter == 0 ||
                    ((scanRecord[5]  & 0xFF) == ((idFilter >> 8)   & 0xFF) &&
                     (scanRecord[6]  & 0xFF) == ( idFilter         & 0xFF) ))
            {

                result = new Beacon();
                result.address = deviceAddress;
                result.rssi = rssi;
                // Two bytes rendered without a separator, e.g. 0x12 0x34 gives "1234"; equals and
                // hashCode rely on this string.
                result.shortId = String.format("%02X", scanRecord[5]) + String.format("%02X", scanRecord[6]);
                // Big-endian 16-bit values; masking with 0xFF keeps bytes of 0x80 and above
                // positive, e.g. 0x01 0x02 gives 258 and 0xFF 0xFE gives 65534.
                result.major = (scanRecord[25]&0xFF)*256+(scanRecord[26]&0xFF);
                result.minor = (scanRecord[27]&0xFF)*256+(scanRecord[28]&0xFF);
                // Spaced hex form for display, e.g. "01 02".
                result.majorHex = String.format("%02X", scanRecord[25]) + " " + String.format("%02X", scanRecord[26]);
                result.minorHex = String.format("%02X", scanRecord[27]) + " " + String.format("%02X", scanRecord[28]);
                if (majorFilter == 0 ||
                    majorFilter == result.major)
                {
                    result.isSpecial = (result.minor == 65534);
                    result.flags = scanRecord[28] & 0xFF;
                    // The byte is sign-extended, so 0xC5 becomes -59 and the label reads
                    // "C5(-59)".
                    result.txPower = scanRecord[29];
                    result.txPowerLabel = String.format("%02X", scanRecord[29]) + "(" + result.txPower + ")";

                    byte[] uuidBytes = new byte[16];
                    // The UUID is the 16 bytes at offsets 9 to 24, formatted as lowercase
                    // 8-4-4-4-12 hex groups.
                    System.arraycopy(scanRecord, 9, uuidBytes, 0, 16);
                    String hexString = toHex(uuidBytes);
                    result.uuid = hexString.substring(0,8)+"-"+
                            hexString.substring(8,12)+"-"+
                            hexString.substring(12,16)+"-"+
                            hexString.substring(16,20)+"-"+
                            hexString.substring(20,32);

                    // A null or empty uuidFilter disables this check; otherwise a mismatch
                    // discards the beacon already built.
                    if (uuidFilter != null && !uuidFilter.isEmpty() &&
                            !uuidFilter.equalsIgnoreCase(result.uuid))
                    {
                        Log.d("MelviDorBeacon", "NeoBeacon : UUID miss matching");
                        result = null;
                    }
                }
                else
                {
                    Log.d("MelviDorBeacon", "NeoBeacon : Major version miss matching");
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Writes the high nibble first, so byte 0xAB becomes "ab"; an empty array gives an empty
     * string.
     */
    public static String toHex(byte[] bytes) {
        char[] buffer = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            int bint = bytes[i] & 0xff;
            buffer[i*2] = hexDigits[bint >>> 4];
            buffer[i*2+1] = hexDigits[bint & 0xf];
        }
        return new String(buffer);
    }

    /**
     * Writes the shared static field, so the new value applies to every later parse call in the
     * process.
     */
    public static void setMajorFilter(int major)
    {
        majorFilter = major;
    }

    public static void setUuidFilter(String uuid)
    {
        uuidFilter = uuid;
    }

    public int getRssi()
    {
        return rssi;
    }

    public String getAddress()
    {
        return address;
    }

    public String getShortId()
    {
        return shortId;
    }

    public int getFlags()
    {
        return flags;
    }

    public boolean isSpecial()
    {
        return  isSpecial;
    }

    @Override
    public boolean equals(Object other)
    {
        boolean result = false;
        if (other instanceof Beacon)
        {
            // Only address and shortId are compared; RSSI, major, minor and UUID are ignored, so
            // two readings from the same device with the same short id count as equal.
            if (((Beacon)other).getAddress().equals(getAddress()) &&
                ((Beacon)other).getShortId().equals(getShortId()))
                result = true;
            else
                result = false;
        }
        else
            result = false;

        return result;
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, keeping equal beacons in the same hash bucket.
        return (this.address + this.shortId).hashCode();
    }
}
