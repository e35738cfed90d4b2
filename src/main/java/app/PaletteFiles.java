/*
 * Reads a palette as packed 0xRRGGBB ints from a JASC PAL text, a GIMP GPL text or the CMAP chunk
 * of an IFF FORM, picking the format from the file's leading characters, and writes a palette as
 * JASC PAL text with CRLF line ends. read throws IOException for an unknown header or when it
 * finds no colour, so a returned array is never empty.
 */
package app;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Palette files: JASC PAL and GIMP GPL (read and write JASC), and the CMAP of an IFF picture (read). */
final class PaletteFiles {
    private PaletteFiles() {
    }

    static int[] read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets; the
        // IFF branch relies on this when it takes chunk ids from text at the buffer position.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        List<Integer> colors = new ArrayList<>();
        if (text.startsWith("FORM")) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // Skips the 12-byte FORM header: "FORM", the form length and the form type.
            buffer.position(12);
            while (buffer.remaining() >= 8) {
                String id = text.substring(buffer.position(), buffer.position() + 4);
                // Consumes the four id bytes just read from text; ByteBuffer is big-endian by
                // default, as IFF lengths are.
                buffer.getInt();
                int length = buffer.getInt();
                if (id.equals("CMAP")) {
                    // Reads whole triplets only, so 48 bytes give 16 colours and a trailing 1 or 2
                    // bytes are ignored.
                    for (int i = 0; i + 2 < length; i += 3) {
                        colors.add((buffer.get() & 255) << 16 | (buffer.get() & 255) << 8 | buffer.get() & 255);
                    }
                    break;
                }
                // IFF chunks are padded to even size, so length 5 advances 6 bytes; the clamp to
                // limit ends the loop on a short file.
                buffer.position(Math.min(buffer.limit(), buffer.position() + length + (length & 1)));
            }
        } else if (text.startsWith("JASC-PAL") || text.startsWith("GIMP Palette")) {
            String[] lines = text.split("\r?\n");
            // JASC has three header lines (magic, version, count); GPL skips only its magic line,
            // and its other header lines fail the digit check below.
            for (int i = text.startsWith("JASC") ? 3 : 1; i < lines.length; i++) {
                String[] parts = lines[i].trim().split("\\s+");
                if (parts.length >= 3 && parts[0].matches("\\d+") && parts[1].matches("\\d+") && parts[2].matches("\\d+")) {
                    colors.add(Integer.parseInt(parts[0]) << 16 | Integer.parseInt(parts[1]) << 8 | Integer.parseInt(parts[2]));
                }
            }
        } else {
            throw new IOException("not a JASC PAL, GIMP GPL or IFF file");
        }
        if (colors.isEmpty()) {
            throw new IOException("no colours found");
        }
        return colors.stream().mapToInt(Integer::intValue).toArray();
    }

    static void writeJasc(File file, int[] palette) throws IOException {
        try (PrintWriter out = new PrintWriter(file, "US-ASCII")) {
            out.print("JASC-PAL\r\n0100\r\n" + palette.length + "\r\n");
            for (int c : palette) {
                out.print((c >> 16 & 255) + " " + (c >> 8 & 255) + " " + (c & 255) + "\r\n");
            }
        }
    }
}
