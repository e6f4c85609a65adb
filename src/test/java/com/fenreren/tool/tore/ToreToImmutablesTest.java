package com.fenreren.tool.tore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the converter as a user does, on images drawn by the test.
 */
public class ToreToImmutablesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs main with the given arguments.
     * @param args The command-line arguments
     * @return What main printed on standard output and on standard error
     */
    private static String[] run(String... args) {
        // Both streams are restored in the finally block, so a failing main cannot leave later
        // tests printing into these buffers.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            ToreToImmutables.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {outBytes.toString(), errBytes.toString()};
    }

    /**
     * Converts an image whose rows meet each rule: empty, one run, one run reaching the right
     * edge, two runs, a run reaching the right edge after a hole, and a fifth change.
     */
    @Test
    public void convertsEachRowToFourChanges() throws Exception {
        String[] rows = {
            "........",
            "..###...",
            "....####",
            ".##.##..",
            "##..####",
            "#.#.#...",
        };
        // A new ARGB image starts with every pixel at zero (fully transparent), so only the '#'
        // cells differ.
        BufferedImage image = new BufferedImage(8, rows.length, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < 8; x++) {
                if (rows[y].charAt(x) == '#') {
                    image.setRGB(x, y, 0xFF000000);
                }
            }
        }
        File png = tmp.newFile("ring.png");
        ImageIO.write(image, "png", png);

        // The converter writes next to the working directory, naming the file after the image, so
        // the finally block removes it even when an assertion fails.
        File xml = new File("ring_immutables.xml");
        try {
            String out = run(png.getPath())[0];
            assertTrue(out.contains("[Warning] Line 5 has too many plain and hole elements (error at x=4)"));
            assertTrue(out.endsWith("Successfully generated ring_immutables.xml" + System.lineSeparator()));

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
            assertEquals("immutables", doc.getDocumentElement().getTagName());
            Element array = (Element) doc.getElementsByTagName("array").item(0);
            assertEquals("ring", array.getAttribute("id"));
            NodeList elems = array.getElementsByTagName("elem");
            int[] values = new int[elems.getLength()];
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(((Element) elems.item(i)).getAttribute("value"));
            }
            // Each row gives four x positions. "..###..." starts at 2 and ends at 5, and the
            // unused slots repeat 5. A run touching the edge ends at the width, 8. An empty row
            // gives zeros.
            assertArrayEquals(new int[] {
                0, 0, 0, 0,
                2, 5, 5, 5,
                4, 8, 8, 8,
                1, 3, 4, 6,
                0, 2, 4, 8,
                0, 1, 2, 3,
            }, values);
        } finally {
            xml.delete();
        }
    }

    /**
     * Reports a missing argument, a text file and a missing file without writing anything.
     */
    @Test
    public void reportsMissingArgumentAndNonImages() throws Exception {
        String[] noArgument = run();
        assertEquals("", noArgument[0]);
        assertEquals("Please, give the path of a file to convert", noArgument[1].trim());

        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        assertEquals("The given file is not an image", run(text.getPath())[1].trim());
        // A rejected input must not produce an output file.
        assertFalse(new File("notes_immutables.xml").exists());

        String missing = new File(tmp.getRoot(), "missing.png").getPath();
        // A path that does not exist gets the same message as a non-image.
        assertEquals("The given file is not an image", run(missing)[1].trim());
    }
}
