package com.fenreren.tool.tore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts a transparent image to an XML file containing an immutable.
 *
 */
public class ToreToImmutables {

    /**
     * Immutable suffix for output files.
     */
    private static final String OUTPUT_FILE_SUFFIX = "_immutables.xml";

    /**
     * Converts a transparent image to an XML file containing an immutable<br/>
     * Each line of the input file must have at most four elements (plain or hole) or
     * that line won't be generated.
     *
     * @param args The path to the image file to convert
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Please, give the path of a file to convert");
            return;
        }

        try {
            Path path = Paths.get(args[0]);
            String fileName = path.getFileName().toString();

            BufferedImage image = loadImage(path.toString());
            if (null == image) {
                System.err.println("The given file is not an image");
                return;
            }

            // The image name is the file name up to its last dot, if any. It is used both as the
            // array id and as the output file prefix.
            final int dot = fileName.lastIndexOf(".");
            final String imageName = dot < 0 ? fileName : fileName.substring(0, dot);
            toImmutables(image, imageName);
            System.out.println("Successfully generated " + imageName + OUTPUT_FILE_SUFFIX);
        } catch (TransformerException | ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an image from the path given in parameter.
     * @param fileName The path to the loaded image
     * @return The loaded image
     */
    private static BufferedImage loadImage(String fileName) {
        try {
            // ImageIO.read returns null when no registered reader accepts the file, and main
            // reports that as "not an image".
            return ImageIO.read(new File(fileName));
        } catch (IOException e) {
            return null;
        }

    }

    /**
     * Parses each pixel of the giving image and generated an
     * equivalent XML file containing an immutable variable.
     * @param image A transparent image to convert
     * @param imageName The name of the image, used as the array id and the output file prefix
     * @throws TransformerException If an error occurs while creating the file
     * @throws ParserConfigurationException if a DocumentBuilder cannot be created
     */
    private static void toImmutables(final BufferedImage image, String imageName) throws TransformerException, ParserConfigurationException {

        final DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = dBuilder.newDocument();

        //Creation of the "immutables" root element
        Element immutables = doc.createElement("immutables");
        doc.appendChild(immutables);

        //Creation of the "array" element
        Element array = doc.createElement("array");
        array.setAttribute("id", imageName);
        array.setAttribute("type", "int[]");
        immutables.appendChild(array);

        int width = image.getWidth();
        int height = image.getHeight();

        for (int y = 0; y < height; y++) {
            try {
                int cpt = 0;
                int pixel;
                int x;
                boolean lookForNonTransparentPixel = true;
                int lastX = 0;

                //We loop through the pixels on line 'y'
                for (x = 0; x < width; x++) {
                    pixel = image.getRGB(x, y);

                    //Using the stateful variable 'lookForNonTransparentPixel'
                    //we check if we are looking for a change of state
                    //(from opaque to transparent, or transparent to opaque)
                    if (lookForNonTransparentPixel) {

                        //If the pixel is not transparent, a new element must be added
                        //and 'lookForNonTransparentPixel' must be set to an opposite value
                        //It permits to switch to the next state.
                        if (pixel >> 24 != 0) {
                            // The first opaque pixel of a run is recorded. The pixel that ends the
                            // run is recorded as the first transparent one after it, so runs are
                            // half-open.
                            addPoint(doc, array, x, y, cpt);
                            lookForNonTransparentPixel = false;
                            cpt++;
                            lastX = x;
                        }

                    //If the element was transparent, a new element must be added
                    //in order to switch to a transparent state.
                    } else if (pixel >> 24 == 0) {
                        addPoint(doc, array, x, y, cpt);
                        lookForNonTransparentPixel = true;
                        cpt++;
                        lastX = x;
                    }
                }

                //If we are still in an opaque run (cpt == 1 or cpt == 3), the line ends inside it
                //We must add the last possible state change (here, we switch to a transparent state)
                //at x == width, the first pixel after the line, as runs are half-open
                if (!lookForNonTransparentPixel) {
                    addPoint(doc, array, x, y, cpt);
                    cpt++;
                    lastX = x;
                }

                //Add dummy elements while cpt < 4
                for (int i = cpt; i < 4; i++) {
                    addPoint(doc, array, lastX, y, i);
                }

            } catch (IOException e) {
                //Continue to next line
            }

        }
        //Write the document on the hard drive
        DOMSource source = new DOMSource(doc);
        // The output is written to the current working directory, not next to the input image.
        StreamResult file = new StreamResult(new File(imageName + OUTPUT_FILE_SUFFIX));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This indent amount is a property of the JDK's default Xalan-based transformer. Other
        // transformers may ignore it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(source, file);
    }

    /**
     * Determines if a new plain or hole element can be created.
     * @param doc The DOM to which the new element could be added
     * @param array The array element of the doc
     * @param x The pixel's x position
     * @param y The pixel's y position
     * @param cpt The current number of plain and hole elements subelements happened
     * @throws IOException If more than 4 subelements were created
     */
    private static void addPoint(Document doc, Element array, int x, int y, int cpt) throws IOException {
        // Indices 0 to 3 are accepted. A fifth point is rejected with a warning and an
        // IOException, which the caller treats as the signal to skip to the next row.
        if (cpt < 4) {
            addElement(doc, array, x);
        } else {
            System.out.println("[Warning] Line " + y + " has too many plain and hole elements (error at x=" + x + ")");
            throw new IOException();
        }
    }

    /**
     * Creates a new plain or hole element.
     * @param doc The DOM to which the new element could be added
     * @param array The array element of the doc
     * @param val The x position of the element
     */
    private static void addElement(Document doc, Element array, int val) {
        Element elem = doc.createElement("elem");
        elem.setAttribute("value", String.valueOf(val));
        array.appendChild(elem);
    }
}
