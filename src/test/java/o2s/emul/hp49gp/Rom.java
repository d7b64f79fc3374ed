/*
 * Builds ROM images for the tests. listing reads stubs/rom.lst, where a usable line is a
 * five-digit hex address followed by hex nibbles, into a nibble buffer. install packs any nibbles
 * two to a byte into 4950_215.bin in external Download.
 */
package o2s.emul.hp49gp;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Packs the stand-in ROM listing of stubs/, or any nibbles, into 4950_215.bin in Download. */
final class Rom {
    /**
     * Only uppercase hex matches; lines that do not start this way are skipped, and anything after
     * the run of digits is ignored.
     */
    private static final Pattern LINE = Pattern.compile("^([0-9A-F]{5})\\s+([0-9A-F]+)");

    static byte[] listing() throws IOException {
        // Gaps between listed runs stay 0xF; an address or run that reaches past 0x1000 nibbles
        // throws ArrayIndexOutOfBoundsException.
        byte[] nib = new byte[0x1000];
        Arrays.fill(nib, (byte) 0xF);
        int end = 0;
        for (String s : Files.readAllLines(Paths.get("stubs/rom.lst"))) {
            Matcher m = LINE.matcher(s);
            if (!m.find()) continue;
            int a = Integer.parseInt(m.group(1), 16);
            for (char c : m.group(2).toCharArray()) nib[a++] = (byte) Character.digit(c, 16);
            end = Math.max(end, a);
        }
        // Trimmed to one past the highest nibble written, so runs at 0x00000 and 0x00010 of two
        // nibbles each give 18 nibbles.
        return Arrays.copyOf(nib, end);
    }

    static File install(byte[] nibbles) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        byte[] out = new byte[(nibbles.length + 1) / 2];
        // The lower address goes in the low half of each byte: nibbles 1, 2, 3 become bytes 0x21
        // and 0x03.
        for (int i = 0; i < nibbles.length; i++) out[i / 2] |= (nibbles[i] & 0xF) << (i % 2 * 4);
        File f = new File(dir, "4950_215.bin");
        Files.write(f.toPath(), out);
        return f;
    }
}
