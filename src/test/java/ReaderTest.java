/*
 * Calls the screen's static readers and helpers by reflection in a game left at the menu, feeding
 * them hand-built streams and arrays and checking what they return. A few screen fields,
 * timeValues, playSeconds and mapWidth, are set by the tests and stay changed in that running
 * game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers and table rules that the screens rest on, called inside the running game. */
public class ReaderTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToMenu();
    }

    static DataInputStream bytes(int... b) {
        byte[] data = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            data[i] = (byte) b[i];
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void readArrayReadsRowsOfLowByteFirstValues() throws Exception {
        short[][] rows = new short[2][];
        // Each row is a two-byte count, high byte first, then that many values low byte first: 0,
        // 2 gives 0x1234 and 0xfffe, which is -2, then 0, 1 gives 5.
        GameHost.call("readArray", new Class<?>[] { String.class, DataInputStream.class, byte.class,
                byte.class, Object.class, short.class }, null,
                bytes(0, 2, 0x34, 0x12, 0xfe, 0xff, 0, 1, 5, 0), (byte) 1, (byte) 2, rows, (short) 2);
        assertArrayEquals(new short[] { 0x1234, -2 }, rows[0]);
        assertArrayEquals(new short[] { 5 }, rows[1]);
    }

    @Test
    public void decodeRleTakesShortRunsFromTheCodeAndLongOnesFromTheLengths() throws Exception {
        byte[] out = (byte[]) GameHost.call("decodeRle", new Class<?>[] { DataInputStream.class,
                int.class, boolean.class, int.class, boolean.class },
                bytes(0, 3, 0, 2, 0x35, 0x02, 0x37, 0xff, 0x10), 4, false, 276, true);
        assertEquals(276, out.length);
        assertEquals(5, out[2]);
        assertEquals(2, out[3]);
        assertEquals(2, out[273]);
        // The last run of three 7s is cut at the size.
        assertEquals(7, out[274]);
        assertEquals(7, out[275]);
    }

    @Test
    public void readPaletteDoublesNibblesAndMakesMagentaTransparent() throws Exception {
        // After the count 3, each colour takes three nibbles, each doubled into a byte: 1, 2, 3
        // gives 0xff112233, f, 0, f is magenta and comes out as 0x00ff00ff, and a, b, c gives
        // 0xffaabbcc; the last nibble is left over.
        int[] argb = (int[]) GameHost.call("readPalette", new Class<?>[] { DataInputStream.class },
                bytes(3, 0x12, 0x3f, 0x0f, 0xab, 0xc0));
        assertArrayEquals(new int[] { 0xff112233, 0x00ff00ff, 0xffaabbcc }, argb);
    }

    @Test
    public void buildImageInMode16DrawsTransparentPixelsOnBlack() throws Exception {
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) GameHost.call("buildImage",
                new Class<?>[] { byte[].class, Object.class, int.class, int.class, int.class },
                new byte[] { 0, 1 }, new int[] { 0x00ff00ff, 0xff112233 }, 16, 2, 1);
        int[] argb = new int[2];
        // In mode 16 the transparent palette entry is drawn as opaque black rather than left
        // clear.
        image.getRGB(argb, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] { 0xff000000, 0xff112233 }, argb);
    }

    @Test
    public void encodeRowWritesTheGlyphWidthsAndSpacing() throws Exception {
        byte[][] widths = (byte[][]) GameHost.get("glyphWidths");
        byte[] row = { 0, 1, 2, 3 };
        GameHost.call("encodeRow", new Class<?>[] { byte[].class, int.class, int.class }, row, 0, 1);
        // The row's first byte becomes the three glyph widths plus 2, one for each gap between
        // them.
        assertEquals(widths[0][1] + widths[0][2] + widths[0][3] + 2, row[0]);
    }

    @Test
    public void formatTimeDigitsWritesTheTimeLeftAsHoursMinutesSeconds() throws Exception {
        ((int[]) GameHost.get("timeValues"))[0] = (int) (System.currentTimeMillis() / 1000L);
        GameHost.set("playSeconds", 25);
        byte[] text = new byte[9];
        // With timeValues at now and playSeconds at 25, the time left is 3750 - 25 = 3725 s, that
        // is 1:02:05; digits are written as '8' plus the digit, so zero is '8'.
        GameHost.call("formatTimeDigits", new Class<?>[] { byte[].class, int.class, int.class }, text, 1, 3750);
        assertArrayEquals(new byte[] { 0, '8' + 1, 0, '8', '8' + 2, 0, '8', '8' + 5, 0 }, text);
    }

    static int tile(int x, int y) throws Exception {
        return (Short) GameHost.call("tileIndex", new Class<?>[] { int.class, int.class }, x, y);
    }

    @Test
    public void tileIndexFindsTheDiamondUnderAPoint() throws Exception {
        GameHost.set("mapWidth", (short) 10);
        // The cell (1, 1) holds tile 21 in its middle; its corners belong to tiles 10, 11, 30, 31.
        assertEquals(21, tile(28 + 14, 14 + 7));
        assertEquals(10, tile(29, 15));
        assertEquals(11, tile(55, 15));
        assertEquals(30, tile(29, 27));
        assertEquals(31, tile(55, 27));
    }
}
