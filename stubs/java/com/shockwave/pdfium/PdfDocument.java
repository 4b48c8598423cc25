/*
 * Stand-in for the PDF renderer's document (the renderer only runs in native Android libraries):
 * a document loaded by the served Apache PDFBox.
 */
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }
}
