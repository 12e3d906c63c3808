/*
 * Keeps a scanned multi-page document as a directory of page folders plus a binary header file,
 * document.dat, holding the title, creation time, flags, a pending-processing list and the ordered
 * page names. One static Document (doc) and one static page index (curPage) serve as the app's
 * current document. Static helpers build throwaway instances to read other documents' headers
 * without touching doc. A new document goes through init, which creates the first free "Scan N"
 * directory, then addPage and save. Loading runs the three-argument constructor, then readHeader,
 * then readPages. Each save writes document.bak and renames it to document.dat.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

/**
 * A document lives at docsFolder + "/" + dirName. Pages are held in a raw list and cast to Page
 * wherever they are read.
 */
public class Document {
    /**
     * Saved as a length followed by UTF-16 chars. readHeader replaces an empty saved title with
     * "Untitled".
     */
    String projectName = "";
    /**
     * Null until addPage or readPages fills it. setOcrCancel, numWords, deleteOcrFiles and the
     * other loops that skip the null check need it set first.
     */
    ArrayList pages;
    /**
     * Milliseconds since the epoch. A value of 0 makes getCreationTime fall back to the
     * modification time of document.dat.
     */
    private  long dateOfCreation = 0;
    // Format version written to the header of document.dat
    private final int version = 4;
    /**
     * Full path of the containing folder, built from Globals.docsFolder plus a folder name, except
     * in the (Context, String) constructor, where the caller passes the full path.
     */
    String docsFolder;
    String dirName;
    /**
     * These names begin with a slash, so they are appended straight to the document directory
     * path.
     */
    public static String DOC_DAT_FNAME = "/document.dat";
    public static String DOC_DAT_FNAME_BAK = "/document.bak";
    public static String OCR_DAT_FNAME = "/ocr.dat";

    /**
     * Integer page indexes. They are saved, with processAutoCrop and processAs, only when the list
     * is non-empty.
     */
    private ArrayList pagesToProcess = null;
    boolean          processAutoCrop = true;
    int              processAs = 0;

    /**
     * Shared current document used by getDoc, loadDocument, newDoc, storeDocument and
     * restoreDocument.
     */
    private static Document doc = null;

    /**
     * Static, so it belongs to the app-wide current document rather than to any instance.
     */
    private static int curPage = 0;

    /**
     * Saved as 1 or 0 in version-4 headers. readHeader sets it to true for version 2 and 3
     * headers.
     */
    private boolean askedForChangeName = false;

    /**
     * Create a new Document
     *
     * @param imgFileName image file name
     */
    public Document(Context context, String imgFileName, boolean keepOrig, String docFolder) {
        // A null or empty folder falls back to the default folder from Prefs before init creates a
        // fresh "Scan N" directory inside it.
        if (docFolder == null || docFolder.length() == 0)
            docFolder = Prefs.getDefaultDocFolder(context);

        init(context, Globals.docsFolder(context) + "/" + docFolder);

        if (docsFolder.length() == 0) {
            return;
        }

        // Set before addPage because addPage calls save, which writes dateOfCreation into the
        // header.
        dateOfCreation = new Date().getTime();
        addPage(imgFileName, keepOrig);
        curPage = 0;
    }

    /**
     * Creates a new empty "Scan N" directory inside docFolder, which must already be a full path.
     * copyDoc uses this constructor for the target of a copy.
     */
    public Document(Context context, String docFolder) {
        init(context, docFolder);
    }


    /**
     * Opens an existing document without creating anything on disk. With no folder, dirName must
     * be "folder/name": for example "Work/Scan 3" gives dirName "Scan 3" and docsFolder base +
     * "/Work". Any other shape returns early and leaves both fields null.
     */
    public Document(Activity activity, String docFolder, String dirName) {
        if (docFolder == null || docFolder.length() == 0) {
            String[] docsFolderArr = dirName.split("/");
            if (docsFolderArr.length == 2) {
                this.dirName     = docsFolderArr[1];
                this.docsFolder  = Globals.docsFolder(activity) + "/" + docsFolderArr[0];
            }
            else
                return;
        }
        else {
            this.dirName     = dirName;
            this.docsFolder  = Globals.docsFolder(activity) + "/" + docFolder;
        }
    }


    /**
     * Converts an OldProject into a new "Scan N" directory in the "Common" folder. Each old page
     * becomes a Page rooted in the new directory, keeping its shot file, page file, clip corners
     * and angle.
     */
    public Document(Activity activity, OldProject oldb) {
        init(activity, Globals.docsFolder(activity) + "/" + "Common");

        if (docsFolder.length() == 0) {
            return;
        }
        this.projectName = oldb.projectName;
        dateOfCreation = oldb.dateOfCreation;
        pages = new ArrayList();
        final int siz = oldb.pages.size();
        for (int ii=0; ii<siz; ii++) {
            OldProject.OldPage oldp = (OldProject.OldPage) oldb.pages.get(ii);
            Page p = new Page(docsFolder + "/" + dirName, oldp.shotFileName, oldp.pageFileName, oldp.clipcorners, oldp.angle);
            pages.add(p);
        }
        // The pending indexes are copied one by one, so later changes to the old list do not reach
        // this document.
        if (oldb.pagesToProcess != null) {
            pagesToProcess = new ArrayList();
            final int siz1 = oldb.pagesToProcess.size();
            for (int ii=0; ii<siz1; ii++) {
                pagesToProcess.add(oldb.pagesToProcess.get(ii));
            }
        }
        processAutoCrop = oldb.processAutoCrop;
        processAs       = oldb.processAs;
    }

    /**
     * Lazily creates an empty Document with no folder and null pages if none is current.
     */
    static public Document getDoc() {
        if (doc == null) {
            doc = new Document();
        }
        return doc;
    }

    public Document() {
    }

    public void setOcrCancel(int val) {
        final int n  = pages.size();
        for (int i=0; i<n; i++) {
            Page page = (Page) pages.get(i);
            page.setOcrCancel(val);
        }
    }

    public static int getCurPage() {
        return curPage;
    }

    /**
     * Replaces the current document and resets the page index. If the header cannot be read,
     * readHeader returns null and readPages leaves an empty page list.
     */
    static public void loadDocument(Activity context, String docFolder, String docName) {
        curPage = 0;
        doc = new Document(context, docFolder, docName);
        String[] pgsList    = doc.readHeader();
        doc.readPages(pgsList);
    }

    /**
     * The constructor has already saved through addPage. This second save writes the header again
     * once construction has finished.
     */
    public static void newDoc(Context context, String filename, boolean keepOrig, String docFolder) {
        doc = new Document(context, filename, keepOrig, docFolder);
        doc.save();
    }

    /**
     * Inserts the given Page object as it is, without copying its files or saving the header.
     */
    public void addPage(int nn, Page pg) {
        pages.add(nn, pg);
    }

    /**
     * Makes the new page current by setting curPage to its index, and rewrites the header on every
     * call.
     */
    public void addPage(String filename, boolean keepOrig) {
        if (pages == null) {
            pages = new ArrayList();
        }
        pages.add(new Page(docsFolder + "/" + dirName + "/", filename, keepOrig));
        curPage = pages.size()-1;
        save();
    }

    /**
     * The Page copy constructor roots the copy in this document's directory. addProject uses this
     * overload to pull in another document's pages.
     */
    void addPage(Page pg) {
        if (pages == null) {
            pages = new ArrayList();
        }
        final Page page = new Page(docsFolder + "/" + dirName, pg);
        pages.add(page);
        save();
    }

    /**
     * Inserts after position nn, so nn = size-1 appends. The ArrayList bounds rules apply to nn+1.
     */
    public void insertPage(int nn, Page pg) {
        if (pages == null) {
            pages = new ArrayList();
        }
        final Page page = new Page(docsFolder + "/" + dirName, pg);
        pages.add(nn+1, page);
        save();
    }

    public static long getSize(Activity activity, String docFolder, String docName) {
        return calculateSize(activity, docFolder, docName);
    }

    static void setCurPage(int value) {
        Document.curPage = value;
    }

    /**
     * A page counts as recognized when its text file exists on disk.
     */
    public int numRecognized() {
        if (pages == null || pages.size() == 0) {
            return 0;
        }

        int nrec  = 0;
        final int n  = pages.size();
        for (int i=0; i<n; i++) {
            Page page = (Page) pages.get(i);
            File textFile = new File(page.getTextFileName());
            if (textFile.exists()) {
                nrec ++;
            }
        }
        return nrec;
    }

    /**
     * Counts pages flagged for delayed processing. A null page list gives 0.
     */
    public int numPageToProcess() {
        int nrec  = 0;
        if (pages != null) {
            final int n  = pages.size();
            for (int i=0; i<n; i++) {
                Page page = (Page) pages.get(i);
                if (page.getDelayedProcessing()) {
                    nrec ++;
                }
            }
        }
        return nrec;
    }

    public int numPages() {
        if (pages == null) {
            return 0;
        } else {
            return pages.size();
        }
    }
    public String getProjectName() {
        return projectName;
    }

    public String getNormalizedProjectName() {
        return Utils.normalizeFName(projectName);
    }

    public void setProjectName(String aProjectName) {
        projectName = aProjectName;
    }

    /**
     * Loads the named document in full and saves it, which rewrites the header under the new title
     * and also saves every page.
     */
    public static void setProjectName(Activity activity, String docFolder, String docName, String newName) {
        Document doc    = new Document(activity, docFolder, docName);
        doc.readPages(doc.readHeader());
        doc.projectName = newName;
        doc.save();
    }

    /**
     * File.lastModified returns 0 when document.dat is missing, so an unsaved document with no
     * date reports 0.
     */
    public long getCreationTime() {
        File docDat = new File(docsFolder + "/" + dirName + DOC_DAT_FNAME);
        return (dateOfCreation==0) ? docDat.lastModified() : dateOfCreation;
    }

    /**
     * Only the header is read. dateOfCreation is the stored value, or the current time for a
     * version-0 header or an empty document.dat.
     */
    public static long getCreationTime(Activity activity, String docFolder, String docName) {
        Document doc    = new Document(activity, docFolder, docName);
        doc.readHeader();
        return doc.dateOfCreation;
    }

    /**
     * With no folder, docName is taken as a path relative to the documents root, such as
     * "Work/Scan 1".
     */
    static public java.sql.Date getLastModification(Activity activity, String docFolder, String docName) {
        String fpname    = null;
        if (docFolder == null || docFolder.length() == 0) {
            fpname    = Globals.docsFolder(activity) + "/" + docName;
        }
        else {
            fpname    = Globals.docsFolder(activity) + "/" + docFolder + "/" + docName;
        }
        fpname    = fpname + DOC_DAT_FNAME;

        File docDat = new File(fpname);
        return new java.sql.Date(docDat.lastModified());
    }

    /**
     * Counts page names in the header without building Page objects. An unreadable header gives 0.
     */
    static public int getNumPages(Activity activity, String docFolder, String docName) {
        Document doc    = new Document(activity, docFolder, docName);
        String[] pgList = doc.readHeader();
        if (pgList==null)
            return 0;
        else
            return pgList.length;
    }

    /**
     * Builds text such as "Work/My scan, 3 pages". The folder name is added only when docFolder is
     * empty. Any exception, such as a null page list, is swallowed, and the text built up to that
     * point is returned.
     */
    static public String getProjectDescription(Activity activity, String docFolder, String docName) {
        Document doc    = null;
        String projectDescription = "";

        try {
            doc             = new Document(activity, docFolder, docName);
            final String[] pgList = doc.readHeader();
            projectDescription  = doc.projectName;

            if (docFolder == null || docFolder.length() == 0) {
                projectDescription = (new String(doc.getDocsFolderName(activity))) + "/" + projectDescription;
            }
            projectDescription = (new String(projectDescription)) + ", " + Integer.toString(pgList.length) + " " + activity.getString(R.string.pages);
        } catch (Exception ex) {

        }

        return projectDescription;
    }

    static public String getProjectTitle(Activity activity, String docFolder, String docName) {
        Document doc    = null;
        String projectTitle = "";

        doc             = new Document(activity, docFolder, docName);
        doc.readHeader();
        projectTitle  = doc.projectName;

        return projectTitle;
    }


    /**
     * Uses the first page named in the header. Returns null when there are no pages or the header
     * cannot be read.
     */
    public static String getDocBitmapFile(Activity activity, String docFolder, String docName) {
        Document doc    = new Document(activity, docFolder, docName);
        final String[] pgList = doc.readHeader();
        if (pgList==null || pgList.length==0)
            return null;
        return Page.getPageBitmapFile(activity, docFolder, docName, pgList[0]);
    }
    public static Bitmap getDocIcon(Activity activity, String docFolder, String docName) {
        Document doc    = new Document(activity, docFolder, docName);
        final String[] pgList = doc.readHeader();
        if (pgList==null || pgList.length==0)
            return null;
        return Page.getPageIcon(activity, docFolder, docName, pgList[0]);
    }

    public String [] readHeader() {
        return readHeader(new File(docsFolder + "/" + dirName + DOC_DAT_FNAME));
    }

    /**
     * Used when document.dat is empty or missing. It treats each subdirectory whose name starts
     * with "Page" as a page, in the order File.list gives. The title becomes the directory name
     * and the date becomes now. A missing directory makes File.list return null.
     */
    public  String[] patchReadHeader()        {
        String[] pgList = new File(docsFolder + "/" + dirName).list(
            new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if ( name.startsWith("Page") ) {
                        File sel = new File(dir, name);
                        return sel.isDirectory();
                    }
                    return false;
                }
            }
            );
        dateOfCreation = new Date().getTime();
        projectName     = dirName;
        return pgList;
    }


    /**
     * Big-endian layout: int version. From version 1 on, this is followed by a long date and an
     * int title length. Version 0 has no date, and its first int is the title length. Then come
     * the title chars and an int page count. From version 2 on there is an int pending count, and
     * from version 4 on an int asked flag. When the pending count is non-zero, an autocrop int, a
     * processAs int and the indexes follow. Page names come last.
     */
    public  String[] readHeader(File datFile)        {
        String[] pgList        = null;

        int vers = 0;
        // File.length is also 0 for a file that does not exist, so a missing header falls back to
        // the directory scan.
        if ( datFile.length() == 0) {
            pgList = patchReadHeader();
            return pgList;
        }
        try (FileInputStream fstream = new FileInputStream(datFile)) {
            int npages = 0;
            FileChannel roChannel = fstream.getChannel();
            boolean tryAgain =true;

            ByteBuffer roBuf = ByteBuffer.allocate(4);
            // Reads until the 4-byte buffer is full. End of file before that ends the loop with
            // pgList still null.
            while (tryAgain) {
                // Read the version field
                if (roBuf.remaining() > 0) {
                    int  nn = roChannel.read(roBuf);
                    if (nn == -1) {
                        tryAgain = false;
                    }
                }
                else {
                    tryAgain =false;
                    roBuf.position(0);
                    if (roBuf.remaining() > 0) {
                        vers = roBuf.getInt();
                        int projectTitleLen = 0;
                        if (vers >= 1) {
                            ByteBuffer dateBuf = ByteBuffer.allocate(8);
                            while (dateBuf.remaining() > 0) {
                                if (roChannel.read(dateBuf) == -1) throw new EOFException();
                            }
                            dateBuf.position(0);
                            dateOfCreation = dateBuf.getLong();

                            roBuf.position(0);
                            while (roBuf.remaining() > 0) {
                                if (roChannel.read(roBuf) == -1) throw new EOFException();
                            }
                            roBuf.position(0);
                            projectTitleLen = roBuf.getInt();
                        }
                        else {
                            // In the old format the first int is the title length. For example, a
                            // 5 there means 5 title chars follow, and the creation date becomes
                            // now.
                            projectTitleLen = vers;
                            dateOfCreation = new Date().getTime();
                        }
                        if (projectTitleLen > 0) {
                            // Two bytes per char, so a 5-char title reads 10 bytes.
                            ByteBuffer sbuf = ByteBuffer.allocate(projectTitleLen*2);
                            while (sbuf.remaining() > 0) {
                                if (roChannel.read(sbuf) == -1) throw new EOFException();
                            }
                            sbuf.position(0);
                            char[] ch = new char[projectTitleLen];
                            for (int ii=0; ii<projectTitleLen; ii++) {
                                ch[ii] = sbuf.getChar();
                            }
                            projectName = new String(ch);
                        }
                        else {
                            projectName = "Untitled";
                        }
                        roBuf.position(0);
                        while (roBuf.remaining() > 0) {
                            if (roChannel.read(roBuf) == -1) throw new EOFException();
                        }
                        roBuf.position(0);
                        npages = roBuf.getInt();

                        int pToPrLen = 0;
                        // Version 1 headers stop at the page count. askedForChangeName keeps its
                        // default of false.
                        if (vers > 1) {
                            roBuf.position(0);
                            while (roBuf.remaining() > 0) {
                                if (roChannel.read(roBuf) == -1) throw new EOFException();
                            }
                            roBuf.position(0);
                            pToPrLen = roBuf.getInt();
                            if (vers > 3) {
                                roBuf.position(0);
                                while (roBuf.remaining() > 0) {
                                    if (roChannel.read(roBuf) == -1) throw new EOFException();
                                }
                                roBuf.position(0);
                                askedForChangeName = (roBuf.getInt() == 1);
                            }
                            else
                            {
                                askedForChangeName = true;
                            }
                            // The processing block is present only for a non-zero count, which
                            // matches save writing it only when the list is non-empty.
                            if (pToPrLen != 0) {
                                roBuf.position(0);
                                while (roBuf.remaining() > 0) {
                                    if (roChannel.read(roBuf) == -1) throw new EOFException();
                                }
                                roBuf.position(0);
                                // Any non-zero value means true.
                                processAutoCrop =  (roBuf.getInt() == 0) ? false : true;
                                roBuf.position(0);
                                while (roBuf.remaining() > 0) {
                                    if (roChannel.read(roBuf) == -1) throw new EOFException();
                                }
                                roBuf.position(0);
                                processAs = roBuf.getInt();
                                pagesToProcess = new ArrayList();
                                for (int ii=0; ii<pToPrLen; ii++) {
                                    roBuf.position(0);
                                    while (roBuf.remaining() > 0) {
                                        if (roChannel.read(roBuf) == -1) throw new EOFException();
                                    }
                                    roBuf.position(0);
                                    Integer nnn = Integer.valueOf(roBuf.getInt());
                                    pagesToProcess.add(nnn);
                                }
                            }
                        }

                        // Page.readName reads each name from the channel straight after the fixed
                        // part.
                        pgList      = new String[npages];

                        for (int ii=0; ii<npages; ii++) {
                            String pgName   = Page.readName(roChannel);
                            pgList[ii]  = pgName;
                        }
                    }
                }
            }
            roChannel.force(false);
            roChannel.close();
        } catch (Exception ex) {
            ex.getMessage();
        }

        return pgList;
    }

    /**
     * Appends to any pages already loaded and does not clear them. A null list still leaves pages
     * non-null and empty.
     */
    public void readPages(String[] pgList) {
        if (pages == null) {
            pages = new ArrayList();
        }
        if (pgList != null) {
            final int n = pgList.length;
            for (int i=0; i<n; i++) {
                final Page page = new Page(docsFolder + "/" + dirName, pgList[i]);
                pages.add(page);
            }
        }
    }

    public void applySignature(Context context) {
        final int n  = pages.size();
        for (int i=0; i<n; i++) {
            Page page = (Page) pages.get(i);
            page.applySignature(context);
        }
    }

    /**
     * Deletes the page's files as well as the list entry, then rewrites the header.
     */
    public void deletePage(int n) {
        Page page = (Page) pages.remove(n);
        page.removeContent();
        save();
    }

    /**
     * selected holds one Boolean per page position. Walking backward means each deletion leaves
     * lower indexes unshifted: [true, false, true] deletes page 2, then page 0.
     */
    public void deletePages(final ArrayList selected) {
        for (int i=selected.size()-1; i>=0; i--) {
            Boolean sel = (Boolean)selected.get(i);
            if ( !sel ) {
                continue;
            }
            deletePage(i);
        }
    }

    /**
     * Unlike deletePage, this keeps the page's files and does not save.
     */
    public Page removePage(int n) {
        Page page = (Page) pages.remove(n);
        return page;
    }

    /**
     * Reads the source document and copies each page into this directory through addPage(Page),
     * which saves after every page. keepName takes the source title. The result is that of the
     * final save.
     */
    public boolean addProject(Activity activity, String docFolder, String docName, boolean keepName) {
        Document doc    = new Document(activity, docFolder, docName);
        final String[] pgList = doc.readHeader();
        doc.readPages(pgList);
        final int n = doc.pages.size();
        for (int i=0; i<n; i++) {
            final Page page = (Page) doc.pages.get(i);
            addPage(page);
        }
        if (keepName)
            projectName = doc.projectName;
        return save();
    }


    /**
     * The header goes to document.bak first and replaces document.dat only by rename, so a failed
     * write leaves the previous document.dat in place. Returns false on any exception.
     */
    public boolean save() {
        boolean ret = false;
        File f    = new File(docsFolder + "/" + dirName + DOC_DAT_FNAME_BAK);
        try (FileOutputStream fso = new FileOutputStream(f)) {

            FileChannel rwChannel = fso.getChannel();

            int nlen = projectName.length();
            // Fixed part: version, date, title length, title chars, page count, pending count,
            // asked flag. A 4-char title gives 4+8+4+8+4+4+4 = 36 bytes.
            ByteBuffer wbuf = ByteBuffer.allocateDirect(4 + 8 + 4 + nlen*2 + 4 + 4 + 4);
            // Writing version 4 makes readHeader also read the asked flag.
            wbuf.putInt(version);

            wbuf.putLong(dateOfCreation);

            wbuf.putInt(nlen);
            if (nlen > 0) {
                char[] ch = new char [nlen];
                projectName.getChars(0 , nlen , ch , 0 );
                for (int ii=0; ii<nlen; ii++) {
                    wbuf.putChar(ch[ii]);
                }
            }
            final int siz = pages.size();
            wbuf.putInt(siz);
            final int pToPrLen = (pagesToProcess == null) ? 0 : pagesToProcess.size();
            wbuf.putInt(pToPrLen);

            wbuf.putInt(askedForChangeName ? 1 : 0);

            // The buffer is exactly full, so rewinding to 0 writes all of its bytes.
            wbuf.position(0);
            rwChannel.write(wbuf);
            // Layout: autocrop flag, processAs, then each pending index, matching the order
            // readHeader reads them in.
            if (pToPrLen > 0) {
                ByteBuffer wbuf1 = ByteBuffer.allocateDirect(4*pToPrLen + 4 + 4);
                wbuf1.putInt(processAutoCrop ? 1 : 0);
                wbuf1.putInt(processAs);
                for (int ii=0; ii<pToPrLen; ii++) {
                    Integer nnn = (Integer)pagesToProcess.get(ii);
                    wbuf1.putInt(nnn.intValue());
                }
                wbuf1.position(0);
                rwChannel.write(wbuf1);
            }

            // Page names follow the header in list order, which sets the page order on reload.
            // Each page also saves its own data.
            for (int ii=0; ii<pages.size(); ii++) {
                ((Page)pages.get(ii)).writeName(rwChannel);
                ((Page)pages.get(ii)).save();
            }

            rwChannel.force(false);
            rwChannel.close();
            fso.flush();
            fso.close();
            // An empty backup is never renamed over document.dat.
            if (f.length() > 0L) {
                File dat = new File(docsFolder + "/" + dirName + DOC_DAT_FNAME);
                f.renameTo(dat);
            }
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Joins the OCR text of each page with a blank line (CRLF CRLF), so three pages get two
     * separators. Returns null when there are no pages.
     */
    public String getDocAsText() {
        String text = null;
        if (   pages != null
            && pages.size() != 0) {
            text = "";
            final int n  = pages.size();
            for (int i=0; i<n; i++) {
                Page page = (Page) pages.get(i);
                text = text + page.getOCRText();
                if (i<n-1) {
                    text = text + "\r\n\r\n";
                }
            }
        }
        return text;
    }

    public void saveDocAsTXT(final Activity activity, String fpname) {
        if (   pages == null
            || pages.size() == 0) {
            return;
        }
        String text = getDocAsText();
        if (text != null)
            Utils.writeStringToFile(text, fpname);
    }

    /**
     * Copies each page image into the external cache as "Page 1.jpg", "Page 2.jpg" and so on, zips
     * them into a temporary file named after the normalized title, and hands it to SendPicture.
     * fpname is set by process and read by postprocess.
     */
    public void sendzip(final Activity activity) {
        if (   pages == null
            || pages.size() == 0) {
            return;
        }
        new TaskWithProgress(activity) {
            private String fpname;

            void process() {
                File dir         = activity.getExternalCacheDir();
                final int nImgs  = pages.size();
                final String[] ziplist = new String[nImgs];

                for (int i=0; i<nImgs; i++) {
                    Page p = (Page) pages.get(i);
                    String pagename = dir.getPath() + "/" + "Page " + Integer.toString(i+1) + ".jpg";
                    Utils.copyFile(p.getPageFileName(), pagename);
                    ziplist[i] = pagename;
                }
                fpname = Utils.tmpZipFile(activity, Utils.normalizeFName(projectName));
                Compress c = new Compress(ziplist, fpname);
                c.zip(activity);
            }

            void postprocess() {
                new SendPicture(fpname, "application/zip",
                                activity, activity.getString(R.string.saved), projectName);
            }
        };
    }

    /**
     * Builds a temporary PDF of the whole document through PDFUtils, then hands it to SendPicture
     * in postprocess.
     */
    public void sendpdf(final Activity activity) {
        if (   pages == null
            || pages.size() == 0) {
            return;
        }
        new TaskWithProgress(activity) {
            private String fpname;

            void process() {
                fpname = Utils.tmpPdfFile(activity, Utils.normalizeFName(projectName));
                PDFUtils.saveDocAsPDF(Document.this, activity, fpname);
            }

            void postprocess() {
                new SendPicture(fpname, "application/pdf",
                                activity, activity.getString(R.string.saved), projectName);
            }
        };
    }

    /**
     * An index past the end is clamped to the last page. A negative index is passed to
     * ArrayList.get unchanged.
     */
    public Page getPage(int pagenum) {
        if (pages == null || pages.size() == 0) {
            return null;
        }
        pagenum = Math.min(pagenum, pages.size()-1);
        Page p = (Page) pages.get(pagenum);
        return p;
    }

    public int numWords() {
        final int n  = pages.size();
        int nwds     = 0;
        for (int i=0; i<n; i++) {
            Page page = (Page) pages.get(i);
            nwds += page.getCurNumWords();
        }
        return nwds;
    }

    public void deleteOcrFiles() {
        final int n  = pages.size();
        for (int i=0; i<n; i++) {
            Page page = (Page) pages.get(i);
            page.deleteOcrFiles();
        }
    }

    /**
     * selected holds one Boolean per page position. Each selected page is marked for re-cropping
     * or OCR, and a batch run is started with the selected count only when at least one page is
     * selected.
     */
    public void reeditPages(Activity activity, int cropType, boolean OCR, ArrayList selected) {
        int nsel = 0;
        final int n  = selected.size();
        for (int pageNum=0; pageNum<n; pageNum++) {
            Boolean sel = (Boolean)selected.get(pageNum);
            if ( !sel ) {
                continue;
            }
            nsel ++;

            Page page = (Page) pages.get(pageNum);
            page.needProcessing(cropType, OCR);
        }
        if (nsel != 0) {
            Processor proc = new Processor();
            proc.startBatchProcess(activity, true, nsel);
            proc.setActivity(activity);
        }
    }

    /**
     * Keeps the current OCR language code from Prefs in ocr.dat inside the document directory.
     * getOCRLanguage reads it back.
     */
    public void storeOCRLanguage(Activity activity) {
        String langCode = Prefs.getOcrLanguage(activity);
        final String fname = docsFolder + "/" + dirName + OCR_DAT_FNAME;
        Utils.writeStringToFile(langCode, fname);
    }

    public String getOCRLanguage(Activity activity) {
        final String fname = docsFolder + "/" + dirName + OCR_DAT_FNAME;
        String langCode     = Utils.readStringFromFile(fname);
        return langCode;
    }

    /**
     * Clears the delayed flag and saves each page that had it set. The document header is not
     * rewritten.
     */
    public void removeAllPageToProcess() {
        final int n  = pages.size();
        for (int i=0; i<n; i++) {
            Page page = (Page) pages.get(i);
            if (page.getDelayedProcessing()) {
                page.setDelayedProcessing(false);
                page.save();
            }
        }
    }

    /**
     * Returns the first flagged page in page order, or null if none is flagged.
     */
    public Page findPageToProcess() {
        final int n  = pages.size();
        for (int i=0; i<n; i++) {
            Page page = (Page) pages.get(i);
            if (page.getDelayedProcessing()) {
                return page;
            }
        }
        return null;
    }

    public void setAskedForChangeName(boolean val) {
        askedForChangeName = val;
    }

    public boolean askedForChangeName() {
        return askedForChangeName;
    }

    /**
     * selected holds document names. Each one's directory is deleted under the given folder.
     */
    public static void deleteDocs(Activity activity, String docsFolder, ArrayList selected) {
        final int n  = selected.size();
        for (int i=0; i<n; i++) {
            String dname = (String)selected.get(i);
            Document.delete(activity, docsFolder, dname);
        }
    }

    /**
     * Loads the document and sums the sizes of its pages. Any exception makes the result 0.
     */
    static long calculateSize(Activity activity, String docFolder, String docName) {
        long    size       = 0L;
        try {
            Document doc    = new Document(activity, docFolder, docName);
            doc.readPages(doc.readHeader());
            int nPages      = doc.pages.size();
            for (int i=0; i<nPages; i++) {
                final Page page     = (Page) doc.pages.get(i);
                size                += page.getSize();
            }
        } catch (Exception ex) {
            size = 0L;
        }
        return size;
    }

    /**
     * Adding 0.009 nudges the value before two-decimal rounding: 1,572,864 bytes is 1.5 MB and
     * prints "1.51MB". Values under 1 MB use KB, so 512,000 bytes prints "500.01KB". String.format
     * uses the default locale's decimal separator.
     */
    static public String getSizeString(Activity activity, String docFolder, String docName) {
        long sz = calculateSize(activity, docFolder, docName);
        float szMb = (float) sz/(float) 1024 / (float) 1024;
        if (szMb >= 1.0) {
            return String.format("%.2fMB", szMb+0.009);
        }
        else {
            return String.format("%.2fKB", (float) sz/(float) 1024 + 0.009);
        }
    }


    String getDocsFolder() {
        return docsFolder;
    }

    /**
     * Passes the last segment of docsFolder to Folder.getFolderName.
     */
    String getDocsFolderName(Context context) {
        String[] f = docsFolder.split("/");
        return (f == null) ? "" : Folder.getFolderName(context, f[f.length-1]);
    }

    /**
     * Builds the path the same way as getLastModification and deletes the whole document
     * directory.
     */
    static public void delete(Activity activity, String docFolder, String docName) {
        String fpname    = null;
        if (docFolder == null || docFolder.length() == 0) {
            fpname    = Globals.docsFolder(activity) + "/" + docName;
        }
        else {
            fpname    = Globals.docsFolder(activity) + "/" + docFolder + "/" + docName;
        }
        Utils.deleteFolder(fpname);
    }

    static public void copyDoc(Activity activity, String docFolderSrc, String docSrc,
                               String docFolderDest, boolean deleteOrig) {
        // Without a source folder, the folder is the first part of the document path
        String srcFolder = docFolderSrc;
        if (srcFolder == null || srcFolder.length() == 0) {
            String[] f = docSrc.split("/");
            srcFolder = f[0];
        }
        if (srcFolder.equals(docFolderDest))
            return;
        final String newDocFolderName = Globals.docsFolder(activity) + "/" + docFolderDest;
        // This constructor creates a fresh "Scan N" directory in the destination to receive the
        // copied pages.
        Document doc = new Document(activity, newDocFolderName);
        final boolean saved = doc.addProject(activity, docFolderSrc, docSrc, true);
        // The source is deleted only after its pages have been added to the copy and it was saved.
        if (deleteOrig && saved)
            delete(activity, docFolderSrc, docSrc);
    }

    /**
     * Copies or moves each named document one by one. copyDoc skips any whose source folder equals
     * the destination.
     */
    public static void copyDocs(Activity activity, String docFolderSrc, ArrayList docNames, String docFolderDest, boolean deleteOrig){
        final int n = docNames.size();
        for (int i=0; i<n; i++) {
            String docname = (String)docNames.get(i);
            copyDoc(activity, docFolderSrc, docname, docFolderDest, deleteOrig);
        }
    }

    /**
     * Compares two document directories by project title only. Returns false if either directory
     * is missing or its header cannot be read.
     */
    public static boolean equalDocuments(String fname1, String fname2) {
        boolean eq = false;
        final File f1 = new File(fname1);
        final File f2 = new File(fname2);
        if (! f1.exists())
            return eq;
        if (! f2.exists())
            return eq;
        Document doc1 = new Document();
        Document doc2 = new Document();
        String[] header1 = doc1.readHeader(new File(fname1 + Document.DOC_DAT_FNAME));
        if (header1 == null)
            return eq;
        String[] header2 = doc2.readHeader(new File(fname2 + Document.DOC_DAT_FNAME));
        if (header2 == null)
            return eq;
        return (doc1.projectName.compareTo(doc2.projectName) == 0);
    }

    /**
     * Probes "Scan 0", "Scan 1" and so on until a name does not exist. If only Scan 0 exists, the
     * new directory is "Scan 1", with ii = 2 passed to the default-name lookup. If mkdirs fails,
     * dirName and projectName stay unchanged.
     */
    private void init(Context context, String docFolder) {
        docsFolder = docFolder;

        // Find the first free "Scan N" directory
        int ii      = 0;
        String name;
        File dirFile;
        do {
            name             = "Scan " + Integer.toString(ii);
            String dirPath   = docsFolder + "/" + name;
            dirFile          = new File(dirPath);
            ii ++;
        } while (dirFile.exists());

        // mkdirs also creates docsFolder if it is missing.
        final boolean ok = dirFile.mkdirs();
        if (ok) {
            dirName     = name;
            projectName = Prefs.getDefaultProjectName(context, ii);
        }
    }

    /**
     * Clears only the current document. curPage keeps its value.
     */
    static public void free() {
        doc = null;
    }

    /**
     * Saves first so that restoreDocument can rebuild the document from disk using only the stored
     * folder, directory and page index.
     */
    static public void storeDocument(Bundle savedInstanceState) {
        if (doc == null)
            return;
        doc.save();
        savedInstanceState.putString("STORE_DOCFOLDER", doc.docsFolder);
        savedInstanceState.putString("STORE_DIRNAME", doc.dirName);
        savedInstanceState.putInt("STORE_CURPAGE", curPage);
    }

    /**
     * Does nothing when a document is already current. Otherwise it rebuilds one from the stored
     * paths, its header and its pages.
     */
    static public void restoreDocument(Bundle savedInstanceState) {
        if (doc==null && savedInstanceState != null) {
            doc = new Document();
            doc.docsFolder = savedInstanceState.getString("STORE_DOCFOLDER");
            doc.dirName    = savedInstanceState.getString("STORE_DIRNAME");
            curPage = savedInstanceState.getInt("STORE_CURPAGE");
            String[] pgList    = doc.readHeader();
            doc.readPages(pgList);
        }
    }

    static public void setDoc(Document doc) {
        Document.doc = doc;
    }

}
