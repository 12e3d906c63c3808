package com.galdatec.pdfwriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a PDF of JPEG page images, each fitted and centred on its page, with an optional
 * invisible text layer (render mode 3) so the text can be searched and copied. Sizes are taken in
 * inches; everything on the page is in points, 72 per inch, with y going up. The text is written in
 * the single-byte code page of the OCR language set with setLanguage, and a ToUnicode map lets
 * readers extract it.
 */
public class PDFWriter {

	private static final int DOTS_PER_INCH = 72;

	// Tesseract language codes and the code page their text is written in.
	private static final String[] CODE_PAGES = new String[] {
		"windows-1250", "ces hrv hun pol ron slk slv",
		"windows-1251", "bul rus srp ukr",
		"windows-1252", "cat dan dan-frak deu eng enm fin fra frm glg ind ita nld nor por spa sqi swe tgl",
		"windows-1253", "ell",
		"windows-1254", "aze tur",
		"windows-1255", "heb",
		"windows-1256", "ara",
		"windows-1257", "est lav lit",
		"windows-1258", "vie",
		"ISO-8859-3", "epo",
		"x-windows-874", "tha",
	};

	private static Charset charset = Charset.forName("windows-1252");

	private final float pageW;
	private final float pageH;
	private final List<PageData> pages = new ArrayList<PageData>();
	private PageData page;

	private static class Image {
		String path;
		int width, height, components;
	}

	private static class PageData {
		List<Image> images = new ArrayList<Image>();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
	}

	/**
	 * @param languages OCR languages joined by '+', e.g. "eng+deu"; "" or null when none.
	 * @throws UnsupportedEncodingException for a language no single-byte code page serves.
	 */
	public static void setLanguage(String languages) throws UnsupportedEncodingException {
		String name = "windows-1252";
		if (languages != null) {
			for (String lang : languages.trim().split("\\+")) {
				if (lang.length() == 0)
					continue;
				String cp = null;
				for (int i = 0; i < CODE_PAGES.length; i += 2)
					if ((" " + CODE_PAGES[i + 1] + " ").contains(" " + lang + " "))
						cp = CODE_PAGES[i];
				if (cp == null)
					throw new UnsupportedEncodingException(lang);
				// Latin text is ASCII in every code page, so another script decides.
				if (!cp.equals("windows-1252"))
					name = cp;
			}
		}
		try {
			charset = Charset.forName(name);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(name);
		}
	}

	public PDFWriter(float widthInch, float heightInch) {
		pageW = widthInch * DOTS_PER_INCH;
		pageH = heightInch * DOTS_PER_INCH;
		newPage();
	}

	public void newPage() {
		page = new PageData();
		pages.add(page);
	}

	/**
	 * Where an image of imgW x imgH pixels goes on the page: box = {x, y, width, height} in points.
	 */
	public void getJPEGCenterImageBox(int imgW, int imgH, int[] box) {
		float w = pageW, h = pageH;
		if ((long) imgW * (long) pageH > (long) imgH * (long) pageW)
			h = pageW * imgH / imgW;
		else
			w = pageH * imgW / imgH;
		box[0] = Math.round((pageW - w) / 2);
		box[1] = Math.round((pageH - h) / 2);
		box[2] = Math.round(w);
		box[3] = Math.round(h);
	}

	/** Puts the JPEG on the current page, fitted and centred. */
	public void addJPEGCenter(String jpegPath) throws IOException {
		Image img = readJpegInfo(jpegPath);
		page.images.add(img);
		int[] box = new int[4];
		getJPEGCenterImageBox(img.width, img.height, box);
		write(page.content, String.format(Locale.US, "q %d 0 0 %d %d %d cm /Im%d Do Q\n",
				box[2], box[3], box[0], box[1], page.images.size()));
	}

	/** Invisible text with its baseline starting at x, y (points), the font size height. */
	public void addText(float x, float y, float height, String text) throws IOException {
		write(page.content, String.format(Locale.US, "BT 3 Tr /F1 %.2f Tf %.2f %.2f Td (", height, x, y));
		for (byte b : text.getBytes(charset)) {
			int c = b & 0xff;
			if (c == '(' || c == ')' || c == '\\')
				page.content.write('\\');
			page.content.write(c);
		}
		write(page.content, ") Tj ET\n");
	}

	public void render(OutputStream os) throws IOException {
		CountingStream out = new CountingStream(os);
		List<Long> offsets = new ArrayList<Long>();
		out.write(new byte[] { '%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xE2, (byte) 0xE3,
				(byte) 0xCF, (byte) 0xD3, '\n' });

		// 1 catalog, 2 page tree, 3 font, 4 its ToUnicode map, then per page: page, contents, images.
		int next = 5;
		int[] firstObj = new int[pages.size()];
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			firstObj[i] = next;
			kids.append(next).append(" 0 R ");
			next += 2 + pages.get(i).images.size();
		}

		beginObj(out, offsets);
		write(out, "<</Type/Catalog/Pages 2 0 R>>\nendobj\n");
		beginObj(out, offsets);
		write(out, "<</Type/Pages/Kids[" + kids.toString().trim() + "]/Count " + pages.size() + ">>\nendobj\n");
		beginObj(out, offsets);
		write(out, "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/ToUnicode 4 0 R>>\nendobj\n");
		beginObj(out, offsets);
		writeStream(out, toUnicodeMap().getBytes("US-ASCII"), "");

		for (int i = 0; i < pages.size(); i++) {
			PageData p = pages.get(i);
			int obj = firstObj[i];
			StringBuilder xobjects = new StringBuilder();
			for (int n = 0; n < p.images.size(); n++)
				xobjects.append("/Im").append(n + 1).append(' ').append(obj + 2 + n).append(" 0 R");
			beginObj(out, offsets);
			write(out, String.format(Locale.US, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 %.2f %.2f]/Contents %d 0 R"
					+ "/Resources<</Font<</F1 3 0 R>>/XObject<<%s>>>>>>\nendobj\n", pageW, pageH, obj + 1, xobjects));
			beginObj(out, offsets);
			writeStream(out, p.content.toByteArray(), "");
			for (Image img : p.images) {
				beginObj(out, offsets);
				String cs = img.components == 1 ? "DeviceGray" : img.components == 4 ? "DeviceCMYK" : "DeviceRGB";
				byte[] data = readAll(img.path);
				writeStream(out, data, String.format(Locale.US, "/Type/XObject/Subtype/Image/Width %d/Height %d"
						+ "/ColorSpace/%s/BitsPerComponent 8/Filter/DCTDecode", img.width, img.height, cs));
			}
		}

		long xref = out.count;
		StringBuilder sb = new StringBuilder();
		sb.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
		for (long off : offsets)
			sb.append(String.format(Locale.US, "%010d 00000 n \n", off));
		sb.append("trailer\n<</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		write(out, sb.toString());
		out.flush();
	}

	private static void beginObj(CountingStream out, List<Long> offsets) throws IOException {
		offsets.add(out.count);
		write(out, offsets.size() + " 0 obj\n");
	}

	private static void writeStream(OutputStream out, byte[] data, String dict) throws IOException {
		write(out, "<<" + dict + "/Length " + data.length + ">>\nstream\n");
		out.write(data);
		write(out, "\nendstream\nendobj\n");
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("US-ASCII"));
	}

	/** Maps each byte of the code page to its Unicode character for text extraction. */
	private static String toUnicodeMap() {
		CharsetDecoder dec = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		List<String> entries = new ArrayList<String>();
		for (int c = 0x20; c < 0x100; c++) {
			try {
				CharBuffer cb = dec.decode(ByteBuffer.wrap(new byte[] { (byte) c }));
				StringBuilder hex = new StringBuilder();
				for (int k = 0; k < cb.length(); k++)
					hex.append(String.format("%04X", (int) cb.charAt(k)));
				entries.add(String.format("<%02X> <%s>", c, hex));
			} catch (CharacterCodingException e) {
				// no character at this code
			}
		}
		StringBuilder sb = new StringBuilder("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
				+ "/CIDSystemInfo<</Registry(Adobe)/Ordering(UCS)/Supplement 0>>def\n/CMapName/Adobe-Identity-UCS def\n"
				+ "/CMapType 2 def\n1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");
		for (int i = 0; i < entries.size(); i += 100) {
			List<String> block = entries.subList(i, Math.min(entries.size(), i + 100));
			sb.append(block.size()).append(" beginbfchar\n");
			for (String e : block)
				sb.append(e).append('\n');
			sb.append("endbfchar\n");
		}
		sb.append("endcmap\nCMapName currentdict/CMap defineresource pop\nend\nend\n");
		return sb.toString();
	}

	private static byte[] readAll(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = in.read(buf)) != -1)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Reads the size and colour components from the JPEG's start-of-frame marker. */
	private static Image readJpegInfo(String path) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(path)));
		try {
			if (in.readUnsignedShort() != 0xFFD8)
				throw new IOException("not a JPEG: " + path);
			while (true) {
				int marker = in.readUnsignedByte();
				if (marker != 0xFF)
					continue;
				marker = in.readUnsignedByte();
				while (marker == 0xFF)
					marker = in.readUnsignedByte();
				if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
					continue;
				int len = in.readUnsignedShort();
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
					in.readUnsignedByte();
					Image img = new Image();
					img.path = path;
					img.height = in.readUnsignedShort();
					img.width = in.readUnsignedShort();
					img.components = in.readUnsignedByte();
					return img;
				}
				in.skipBytes(len - 2);
			}
		} catch (EOFException e) {
			throw new IOException("no JPEG frame: " + path);
		} finally {
			in.close();
		}
	}

	private static class CountingStream extends java.io.FilterOutputStream {
		long count;

		CountingStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}
	}
}
