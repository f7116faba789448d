/*
 * Gives tests an android.nfc.Tag whose service is a dynamic proxy over INfcTag, so the app's
 * transceive calls read and write the memory array here. The constructor puts a number in the last
 * page and pageFifteen() reads it back. This lets tests set the value a scan sees and check what
 * the app wrote.
 */
package net.zalsalio;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/**
 * A MIFARE Ultralight tag as the phone's NFC service hands it to the app: 16 pages of 4 bytes that
 * READ (0x30) returns four at a time and WRITE (0xA2) changes one at a time.
 */
public final class UltralightTag {
    /**
     * Page n occupies bytes n*4 to n*4+3, so 64 bytes hold pages 0 to 15.
     */
    public final byte[] memory = new byte[64];
    public final Tag tag;

    public UltralightTag(int pageFifteen) {
        // ByteBuffer writes big-endian, so 7 becomes bytes 00 00 00 07 at offsets 60 to 63.
        ByteBuffer.wrap(memory, 60, 4).putInt(pageFifteen);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transceive":
                            // args[1] holds the raw command bytes.
                            return transceive((byte[]) args[1]);
                        case "isTagUpToDate":
                        case "isPresent":
                            return true;
                        case "getMaxTransceiveLength":
                            return 253;
                        default:
                            // Unlisted methods return 0 where the return type is int, because a
                            // proxy that returns null for a primitive result throws
                            // NullPointerException.
                            return method.getReturnType() == int.class ? 0 : null;
                    }
                });
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0});
        // Extras belong to the technology at the same index, so NfcA gets its bundle and
        // Ultralight an empty one.
        tag = new Tag(new byte[]{0x04, 1, 2, 3, 4, 5, 6}, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA, new Bundle()}, 1, 0, service);
    }

    private TransceiveResult transceive(byte[] command) {
        int page = command[1];
        if (command[0] == (byte) 0xA2) {
            // WRITE copies command bytes 2 to 5 into the page, so writing page 15 fills bytes 60
            // to 63.
            System.arraycopy(command, 2, memory, page * 4, 4);
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{0x0A});
        }
        byte[] pages = new byte[16];
        // A READ near the end copies only what is left and pads with zeros: reading page 14 copies
        // bytes 56 to 63 and leaves eight zero bytes.
        System.arraycopy(memory, page * 4, pages, 0, Math.min(16, memory.length - page * 4));
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, pages);
    }

    public int pageFifteen() {
        return ByteBuffer.wrap(memory, 60, 4).getInt();
    }
}
