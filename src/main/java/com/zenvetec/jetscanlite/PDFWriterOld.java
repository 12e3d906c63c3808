/*
 * Builds a PDF from JPEG files, one page per image, and writes it to the stream given to the
 * constructor. The constructor starts the document: page size in points, header bytes and xref
 * entry 0. Each addJpegFile call appends a PdfNode to a linked list holding the text that goes
 * before and after that image's raw bytes, while currentOffSet, pdfObj and pdfXREF track byte
 * offsets and object numbers. finish must be called once, last: it builds the catalog, page list,
 * xref table and trailer, then streams the header, each node's text with its file bytes, and the
 * tailer, and closes the stream. Image bytes are read from disk only during that final write, so
 * the files must stay unchanged until then.
 */
package com.zenvetec.jetscanlite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

//----------------------------------------------------
//    Jpg  2  PDF   Functions
//----------------------------------------------------
// OBJECT IDs IN PDF:
// obj 0                      : XREF object
// obj 1                      : PAGE LIST object
// obj 2                      : IMAGE OBJECT #0   (var imgObj) when pdfObj = 2
// obj 3                      : PAGE OBJECT
// obj 4                      : CONTENT OBJECT
// obj 5                      : CONTENT LEN OBJECT
// obj 6                      : RESOURCE OBJECT
// -------------------- NEXT IMAGE
// obj 7                      : IMG OBJECT #1   (var imgObj)
// obj 8                      : PAGE OBJECT
// obj 9                      : CONTENT OBJECT
// obj 10                     : CONTENT LEN OBJECT
// obj 11                     : RESOURCE OBJECT
// --------------------------END IMAGES

public class PDFWriterOld {

    /**
     * Initial sizes of each node's text buffers; both are replaced by the formatted bytes in
     * Jpeg2PDF_AddJpegFile, so they do not limit the text length.
     */
    final int MAX_PDF_PREFORMAT_SIZE = 256;
    final int MAX_PDF_PSTFORMAT_SIZE = 512;
    /**
     * Page cap checked in Jpeg2PDF_AddJpegFile; it also sizes pdfXREF.
     */
    final int MAX_PDF_PAGES = 256;
    final int INDEX_USE_PPDF = -1;
    /**
     * PDF user units per inch; for example an 8.5 by 11 inch page becomes a 612 by 792 MediaBox.
     */
    final int PDF_DOT_PER_INCH = 72;
    /**
     * Every entry formatted by Jpeg2PDF_SetXREF is exactly this long: 10 offset digits, space, 5
     * generation digits, space, flag, CR LF.
     */
    final int XREF_ENTRY_LEN = 20;

    // objects other then images.
    final int OBJNUM_EXTRA = 3;
    // objects per image.
    final int OBJNUM_PER_IMAGE = 5;
    final int MAX_KIDS_STRLEN = 10;

    /**
     * One xref slot per object number: with 256 pages the images use objects 2 to 1281 and the
     * catalog takes 1282, so 1283 slots cover indexes 0 to 1282.
     */
    final int MAX_PDF_XREF = ((MAX_PDF_PAGES * OBJNUM_PER_IMAGE) + OBJNUM_EXTRA);
    final int MAX_PDF_HEADER = 64;
    /**
     * Only an initial buffer size; Jpeg2PDF_EndDocument replaces pdfTailer with the exact tailer
     * bytes.
     */
    final int MAX_PDF_TAILER = 28476;


    // IO of new PDF file...
    Locale defLocale;
    OutputStream outStream;

    //....one document specific thing....
    private int pageW;
    private int pageH;
    /**
     * Counts images and gives the /I<n> resource name of the next one, unlike pdfObj, which counts
     * objects.
     */
    private int imgObj;
    /**
     * Next free object number; Jpeg2PDF_SetXREF with INDEX_USE_PPDF files its entry under this
     * value, so it must already hold the object's number at that call.
     */
    private int pdfObj;
    /**
     * Running count of every byte that the final write emits before the next object; xref offsets
     * are taken from it, so each addition must match what is actually written.
     */
    private int currentOffSet;
    private int nodeCount;
    // 64 BYTES IS ENOUGH HEADER
    private byte[] pdfHeader = new byte[MAX_PDF_HEADER];
    // PDF TAILER HAS TO HOLD 2 OBJ STR AND XREF LIST + XREF_ENTRY_LEN
    private byte[] pdfTailer = new byte[MAX_PDF_TAILER];
    /**
     * Xref lines indexed by object number; Jpeg2PDF_EndDocument emits indexes 0 to pdfObj in
     * order.
     */
    private String[] pdfXREF = new String[MAX_PDF_XREF];
    /**
     * Head and tail of the singly linked page list, kept in the order images were added; firstNode
     * is set when nodeCount becomes 1.
     */
    private PdfNode firstNode ;
    private PdfNode lastNode ;


    /**
     * One page: the image object header written before the JPEG bytes (preFormat), the text after
     * them (stream end plus page, content, length and resource objects, pstFormat), the file path
     * read at write time, and the page object number used in the Kids array.
     */
    class PdfNode {
        final PDFWriterOld writer;
        private byte[] preFormat;
        private byte[] pstFormat;
        private int JpegSize;
        private int PageObj;
        private int JpegW;
        private int JpegH;
        private String fileName;
        private PdfNode nextNode;

        public PdfNode(PDFWriterOld parentWriter)
        {
            writer = parentWriter;
            preFormat = new byte[MAX_PDF_PREFORMAT_SIZE];
            pstFormat = new byte[MAX_PDF_PSTFORMAT_SIZE];
        };

    };

    public PDFWriterOld(
            float pageWidthInch,
            float pageHeightInch,
            OutputStream os)
    {
        outStream = os;

        Jpeg2PDF_BeginDocument(pageWidthInch, pageHeightInch);
    };

    /**
     * Reserves five object numbers for one image and precomputes all of its text, so the final
     * write only copies. Returns false without changing any state when MAX_PDF_PAGES images are
     * already queued.
     */
    private Boolean Jpeg2PDF_AddJpegFile(
            int jpegw,
            int jpegh,
            String fileName,
            Boolean isRgb)
    {
        String currentPageFormat;

        PdfNode newNode =new PdfNode(this);

        if ( MAX_PDF_PAGES <= nodeCount ) {
            return false;
        }

        newNode.JpegW = jpegw;
        newNode.JpegH = jpegh;
        File file = new File(fileName);
        newNode.JpegSize = (int)file.length();
        newNode.fileName = fileName;
        newNode.nextNode = null;


        // The image is fitted inside the page, keeping its aspect ratio, and centred: a wider
        // image gets vertical margins dy, otherwise horizontal margins dx. With a 612x792 page and
        // a 1000x500 image, 1000*792 > 500*612, so dy = (792 - 612*500/1000)/2 = 243 and the image
        // is drawn 612 by 306. The arithmetic is integer, so margins are whole points.
        float dx = 0;
        float dy = 0;
        if ( newNode.JpegW * pageH > newNode.JpegH * pageW ) {
            dy = (pageH - pageW * newNode.JpegH / newNode.JpegW) / 2 ;
        } else {
            dx = (pageW - pageH * newNode.JpegW / newNode.JpegH) / 2 ;
        }

        // offset of current file; its object begins after the leading line break
        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet + 2, 'n');

        // construct header of this jpeg file
        int imgObjCurrent = pdfObj;
        // /Length is the file size read from File.length at add time; the final write copies
        // exactly that many bytes.
        currentPageFormat  = String.format("\r\n%d 0 obj\r\n<</Type/XObject/Subtype/Image" +
                        "/Filter/DCTDecode/BitsPerComponent 8/ColorSpace/%s/Width %d/Height %d" +
                        "/Length %d>>\r\nstream\r\n"
                , pdfObj
                , isRgb ? "DeviceRGB" : "DeviceGray"
                , newNode.JpegW
                , newNode.JpegH
                , newNode.JpegSize);
        newNode.preFormat = currentPageFormat.getBytes();
        // The offset advances past the header, the raw file bytes and the stream terminator; that
        // terminator opens pstFormat but is counted here so the next xref entry points at the page
        // object.
        currentOffSet += newNode.preFormat.length;
        currentOffSet += newNode.JpegSize;
        currentOffSet += "\r\nendstream\r\nendobj\r\n".length();

        // page tag
        pdfObj++;

        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');

        // Page object number kept for the Kids list; its Contents and Resources refer to pdfObj+1
        // and pdfObj+3, the content and resource objects created next, so the order of the
        // increments below must not change.
        newNode.PageObj = pdfObj;
        // add this to pst format
        // page def object;
        currentPageFormat  = String.format("%d 0 obj\r\n" +
                        "<</Type/Page/Parent 1 0 R/MediaBox"+
                        "[0 0 %d %d]/Contents %d 0 R/Resources %d 0 R>>\r\n" +
                        "endobj\r\n",
                pdfObj,
                pageW,pageH,
                1 + pdfObj,
                3 + pdfObj);
        String completePst;
        completePst = "\r\nendstream\r\nendobj\r\n" + currentPageFormat;

        currentOffSet += currentPageFormat.length();
        pdfObj++;
        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');

        // add this to pst format
        String contentPageFormat;
        // The content stream translates by (dx, dy), scales the unit square to the drawn size and
        // paints /I<imgObj>; an explicit locale is passed so the number format does not follow the
        // device default.
        contentPageFormat = String.format(     new Locale("en_US"),
                "q\r\n1 0 0 1 %.2f %.2f cm\r\n%.2f 0 0 %.2f 0 0 cm\r\n/I%d Do\r\nQ\r\n",
                dx,dy,
                pageW - (dx * 2),
                pageH - (dy * 2),
                imgObj);

        // The content object's /Length is an indirect reference to the next object, which holds
        // contentPageFormat.length().
        currentPageFormat = String.format("%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%sendstream\r\nendobj\r\n",
                pdfObj,
                1 + pdfObj,
                contentPageFormat);


        completePst += currentPageFormat;

        currentOffSet += currentPageFormat.length();
        pdfObj++;
        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
        // add this to pst format
        currentPageFormat = String.format("%d 0 obj\r\n%d\r\nendobj\r\n",
                pdfObj,
                contentPageFormat.length());
        completePst += currentPageFormat;

        currentOffSet += currentPageFormat.length();
        pdfObj++;
        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');

        // add this to pst format
        currentPageFormat = String.format("%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n",
                pdfObj,
                isRgb ? "ImageC" : "ImageB" ,
                imgObj,
                imgObjCurrent);
        // Resource object mapping /I<imgObj> to imgObjCurrent, the image object number saved
        // before pdfObj advanced; ImageC or ImageB follows the colour flag.
        completePst += currentPageFormat;
        currentOffSet += currentPageFormat.length();
        pdfObj++;
        // pdfObj has now advanced by five since the image object, matching OBJNUM_PER_IMAGE.
        imgObj++;

        // add this to pst format
        newNode.pstFormat = completePst.getBytes();

        // Appends at the tail; the first node also becomes the head.
        nodeCount++;
        if ( 1 ==  nodeCount) {
            firstNode = newNode;
        } else {
            lastNode.nextNode = newNode;
        }
        lastNode = newNode;
        return true;
    }

    /**
     * Resets the per-document state: page size in points (truncated to int), header bytes at
     * offset 0, xref entry 0 as the free-list head, and pdfObj = 2 because object 1 is filled in
     * later by the page list. The previous default locale is saved and English is set, so the
     * String.format calls that pass no locale print ASCII digits; it is put back when the document
     * ends.
     */
    private void Jpeg2PDF_BeginDocument(
            float pageWidthInch,
            float pageHeightInch)
    {
        defLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        //.... STEP 1 INITIALIZE
        pageW =(int)(PDF_DOT_PER_INCH * pageWidthInch);
        pageH = (int) (PDF_DOT_PER_INCH * pageHeightInch);
        currentOffSet = 0;

        //..obj 0, XREF head, offset to start, free list
        Jpeg2PDF_SetXREF(0, currentOffSet, 'f');

        //..obj HEADER, offset 0
        pdfHeader =  String.format(
                "%%PDF-1.3\r\n%%%cACME%c\r\n",
                0xFF,
                0xFF).getBytes();

        // Offsets count the header's encoded bytes, since those bytes are what is written.
        currentOffSet += pdfHeader.length;

        imgObj = 0;
        // obj 1 is reserved for Page Object, we do it later
        pdfObj = 2;
    }

    /**
     * Stores the xref line for object index, or for pdfObj when index is INDEX_USE_PPDF. An 'f'
     * flag gives a free entry with generation 65535; any other flag gives generation 0. For offset
     * 2 and 'n' the line is "0000000002 00000 n" plus CR LF.
     */
    private void Jpeg2PDF_SetXREF(
            int index,
            int offset,
            char flag)
    {
        int theIndex;
        String xref_offset;

        theIndex = index;
        if ( INDEX_USE_PPDF == theIndex ) {
            theIndex = pdfObj;
        }

        //..format the string
        if ( 'f' == flag ) {
            xref_offset = String.format("%010d 65535 f\r\n", offset);
        } else {
            xref_offset = String.format("%010d 00000 %c\r\n", offset, flag);
        }
        pdfXREF[theIndex] = xref_offset;
    }


    /**
     * Emits the header, then for each node its preFormat, the JPEG file's bytes and its pstFormat,
     * then the tailer; this is exactly the byte order that the offsets in Jpeg2PDF_AddJpegFile and
     * Jpeg2PDF_EndDocument assumed. It closes the stream it is given, and any exception gives
     * false.
     */
    private Boolean Jpeg2PDF_WriteFinalDocumentAndCleanup(
            OutputStream os)
    {
        ByteBuffer byteBuffer;
        int bytesRead;
        PdfNode tempNode;

        try {
            // total bytes in PDF file...
            int byteCount = 0;
            // 1. write pdf header
            bytesRead = pdfHeader.length;
            byteBuffer = ByteBuffer.allocate(pdfHeader.length);
            byteBuffer.put(pdfHeader);
            byteBuffer.position(0);
            os.write(byteBuffer.array());
            byteCount = byteCount + bytesRead;

            //... 2. Do for each jpeg file...
            tempNode = firstNode;
            while ( null != tempNode ) {
                //2-1. write preformat
                bytesRead = tempNode.preFormat.length;
                byteBuffer = ByteBuffer.allocate(bytesRead);
                byteBuffer.put(tempNode.preFormat);
                byteBuffer.position(0);
                os.write(byteBuffer.array());
                byteCount = byteCount + bytesRead;

                //2-2.write the jpeg data.
                bytesRead = tempNode.JpegSize;
                File file = new File(tempNode.fileName);
                FileInputStream fis = new FileInputStream(file);
                FileChannel source = fis.getChannel();
                // The buffer is sized to JpegSize from add time and filled by repeated reads until
                // it is full.
                byteBuffer = ByteBuffer.allocate(tempNode.JpegSize);
                // Read data from file(s) to ByteBuffer
                byteBuffer.position(0);
                while (byteBuffer.remaining() > 0)
                    source.read(byteBuffer);
                source.close();
                fis.close();

                byteBuffer.position(0);
                os.write(byteBuffer.array());
                byteCount = byteCount + bytesRead;

                //2-3.write post format
                bytesRead = tempNode.pstFormat.length;
                byteBuffer = ByteBuffer.allocate(bytesRead);
                byteBuffer.put(tempNode.pstFormat);
                byteBuffer.position(0);
                os.write(byteBuffer.array());
                byteCount = byteCount + bytesRead;

                tempNode = tempNode.nextNode;
            }

            // 3. write tailer
            bytesRead = pdfTailer.length;
            byteBuffer = ByteBuffer.allocate(pdfTailer.length);
            byteBuffer.put(pdfTailer);
            byteBuffer.position(0);
            os.write(byteBuffer.array());
            byteCount = byteCount + bytesRead;


            // flush and close the stream
            os.flush();
            os.close();
        }
        catch (Exception ex) {
            return false;
        }

        Locale.setDefault(defLocale);
        return true;
    }


    /**
     * Builds the tailer from the current counters: the catalog at object pdfObj, the page list as
     * object 1, the xref table, the trailer and startxref. With one image, objects 2 to 6 belong
     * to it, the catalog is 7, the xref lists 0 to 7, /Root is 7 and /Size is 8. Returns the total
     * file length, or 0 when the size check fails.
     */
    int Jpeg2PDF_EndDocument()
    {
        String pdfTailerTail;
        int retVal = 0;
        int i;

        //..Create pdf Catalog (the /ROOT )
        Jpeg2PDF_SetXREF(INDEX_USE_PPDF, currentOffSet, 'n');
        pdfTailerTail  = String.format("%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R>>\r\nendobj\r\n", pdfObj);
        currentOffSet += pdfTailerTail.length();

        //..Create Page List
        Jpeg2PDF_SetXREF(1, currentOffSet, 'n');

        // Kids lists each node's page object, e.g. "3 0 R 8 0 R" for two images; the trailing
        // space is then trimmed.
        PdfNode tempNode = firstNode;
        String pageString = "";

        while (null != tempNode) {
            pageString = pageString + String.format( "%d 0 R ", tempNode.PageObj);
            tempNode = tempNode.nextNode;
        }

        int len = pageString.length();
        if ( (pageString.length() > 1) &&
                (' ' == pageString.charAt(len- 1)) ) {
            len --;
            pageString = pageString.substring(0, len);
        }

        String pagesObject = String.format("1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n", pageString, nodeCount);
        pdfTailerTail = pdfTailerTail + pagesObject;
        currentOffSet += pagesObject.length();
        // startxref must give the offset of the xref keyword, which starts right after the page
        // list object.
        int trailerOffset = currentOffSet;

        //..write xref list.
        pdfTailerTail += String.format("xref\r\n0 %d\r\n", pdfObj + 1);
        currentOffSet += String.format("xref\r\n0 %d\r\n", pdfObj + 1).length();

        // The loop is inclusive so that the catalog entry at pdfObj is listed.
        for ( i=0; i<=pdfObj; i++ ) {
            //..format add string.
            pdfTailerTail += String.format("%s", pdfXREF[i]);
            currentOffSet += String.format("%s", pdfXREF[i]).length();
        }

        //..format trailor
        pdfTailerTail += String.format("trailer\r\n<</Root %d 0 R /Size %d>>\r\n", pdfObj, pdfObj + 1);
        currentOffSet += String.format("trailer\r\n<</Root %d 0 R /Size %d>>\r\n", pdfObj, pdfObj + 1).length();


        //..format last line(offset for xref)
        pdfTailerTail += String.format("startxref\r\n%d\r\n%%%%EOF\r\n", trailerOffset);
        currentOffSet += String.format("startxref\r\n%d\r\n%%%%EOF\r\n", trailerOffset).length();

        pdfTailer = pdfTailerTail.getBytes();

        //..check if everything all right.
        if ( (pdfHeader.length > 0) &&
                (pdfTailer.length > 0) &&
                (currentOffSet > (pdfTailer.length + pdfHeader.length))  ) {
            // currentOffSet now equals header plus all pages plus tailer, the length of the final
            // file.
            retVal = currentOffSet;
        }
        Locale.setDefault(defLocale);
        return retVal;
    }

    /**
     * The file is decoded only to read its size and pixel config; the bitmap is recycled at once,
     * and the file's own bytes are later embedded as a DCTDecode stream. Returns false when it
     * cannot be decoded or the page limit is reached. isColor is false only for ALPHA_8 bitmaps.
     */
    public Boolean addJpegFile(
            String srcJpegname) {
        Bitmap bitmap;
        try
        {
            bitmap = BitmapFactory.decodeFile(srcJpegname);
        }
        catch (Exception ex) {
            return false;
        }
        if (bitmap == null)
            return false;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap.Config format = bitmap.getConfig();
        bitmap.recycle();

        Boolean isColor = (format != Bitmap.Config.ALPHA_8);
        return Jpeg2PDF_AddJpegFile(w, h, srcJpegname, isColor);
    }

    /**
     * Must be the last call: it computes the tailer, then writes everything and closes the stream.
     * The return value of Jpeg2PDF_EndDocument is not used, so the result is only the write
     * status.
     */
    public Boolean finish()
    {
        Jpeg2PDF_EndDocument();
        return Jpeg2PDF_WriteFinalDocumentAndCleanup(outStream);
    }
}
