package com.galdatec.ImageSDK;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

/**
 * Image processing for photographed pages. Every filter works in place on the caller's mutable
 * bitmap and keeps its size; the sizes given to the constructor are not binding, each call uses
 * the bitmap it is given.
 */
public class ImageSDK {

	public ImageSDK(int w, int h) {
	}

	private static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	private static void store(Bitmap b, int[] p) {
		b.setPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static int lum(int c) {
		return (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
	}

	private static int rgb(int a, int r, int g, int b) {
		return (a & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	/** Applies a 256 entry table to each colour channel. */
	private static void applyTable(int[] p, int[] t) {
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			p[i] = (c & 0xff000000) | (t[(c >> 16) & 0xff] << 16) | (t[(c >> 8) & 0xff] << 8) | t[c & 0xff];
		}
	}

	/** Summed-area table of the luminance, (w+1)*(h+1) entries. */
	private static long[] integral(int[] lum, int w, int h) {
		long[] s = new long[(w + 1) * (h + 1)];
		for (int y = 0; y < h; y++) {
			long row = 0;
			for (int x = 0; x < w; x++) {
				row += lum[y * w + x];
				s[(y + 1) * (w + 1) + x + 1] = s[y * (w + 1) + x + 1] + row;
			}
		}
		return s;
	}

	private static int[] lumOf(int[] p) {
		int[] l = new int[p.length];
		for (int i = 0; i < p.length; i++)
			l[i] = lum(p[i]);
		return l;
	}

	/** Otsu's threshold of a luminance histogram. */
	private static int otsu(int[] lum) {
		int[] hist = new int[256];
		for (int v : lum)
			hist[v]++;
		long sum = 0;
		for (int i = 0; i < 256; i++)
			sum += (long) i * hist[i];
		long sumB = 0;
		int wB = 0, best = 128;
		double max = -1;
		for (int t = 0; t < 256; t++) {
			wB += hist[t];
			if (wB == 0)
				continue;
			int wF = lum.length - wB;
			if (wF == 0)
				break;
			sumB += (long) t * hist[t];
			double mB = (double) sumB / wB, mF = (double) (sum - sumB) / wF;
			double between = (double) wB * wF * (mB - mF) * (mB - mF);
			if (between > max) {
				max = between;
				best = t;
			}
		}
		return best;
	}

	/**
	 * Luminance of the paper around each pixel: the brightest value of coarse blocks, smoothed
	 * and interpolated, so dark strokes narrower than a block do not count.
	 */
	private static int[] background(int[] lum, int w, int h) {
		int bs = Math.max(8, Math.max(w, h) / 24);
		int bw = (w + bs - 1) / bs, bh = (h + bs - 1) / bs;
		int[] blk = new int[bw * bh];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int k = (y / bs) * bw + x / bs;
				if (lum[y * w + x] > blk[k])
					blk[k] = lum[y * w + x];
			}
		int[] sm = new int[bw * bh];
		for (int by = 0; by < bh; by++)
			for (int bx = 0; bx < bw; bx++) {
				int s = 0, n = 0;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++) {
						int xx = bx + dx, yy = by + dy;
						if (xx >= 0 && yy >= 0 && xx < bw && yy < bh) {
							s += blk[yy * bw + xx];
							n++;
						}
					}
				sm[by * bw + bx] = s / n;
			}
		int[] bg = new int[w * h];
		for (int y = 0; y < h; y++) {
			float fy = Math.max(0, Math.min(bh - 1, (y + 0.5f) / bs - 0.5f));
			int y0 = (int) fy, y1 = Math.min(bh - 1, y0 + 1);
			float ay = fy - y0;
			for (int x = 0; x < w; x++) {
				float fx = Math.max(0, Math.min(bw - 1, (x + 0.5f) / bs - 0.5f));
				int x0 = (int) fx, x1 = Math.min(bw - 1, x0 + 1);
				float ax = fx - x0;
				float top = sm[y0 * bw + x0] * (1 - ax) + sm[y0 * bw + x1] * ax;
				float bot = sm[y1 * bw + x0] * (1 - ax) + sm[y1 * bw + x1] * ax;
				bg[y * w + x] = Math.max(1, (int) (top * (1 - ay) + bot * ay));
			}
		}
		return bg;
	}

	/** Divides each pixel by the paper brightness around it, so the paper becomes white. */
	private static void normalize(int[] p, int w, int h) {
		int[] bg = background(lumOf(p), w, h);
		for (int i = 0; i < p.length; i++) {
			int c = p[i], g = bg[i];
			p[i] = rgb(c, ((c >> 16) & 0xff) * 255 / g, ((c >> 8) & 0xff) * 255 / g, (c & 0xff) * 255 / g);
		}
	}

	/** Grey if the pixel is darker than the mean of its (2r+1)^2 neighbourhood less offset, else white. */
	private static void threshold(int[] p, int w, int h, int r, int offset, boolean black) {
		int[] l = lumOf(p);
		long[] s = integral(l, w, h);
		for (int y = 0; y < h; y++) {
			int y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
			for (int x = 0; x < w; x++) {
				int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
				long sum = s[y1 * (w + 1) + x1] - s[y0 * (w + 1) + x1] - s[y1 * (w + 1) + x0] + s[y0 * (w + 1) + x0];
				int mean = (int) (sum / ((long) (x1 - x0) * (y1 - y0)));
				int v = l[y * w + x] < mean - offset ? (black ? 0 : l[y * w + x]) : 255;
				p[y * w + x] = (p[y * w + x] & 0xff000000) | (v << 16) | (v << 8) | v;
			}
		}
	}

	/** Stretches the levels between the clip-percent darkest and brightest values to 0..255. */
	private static void stretch(int[] p, float clip, boolean perChannel) {
		int[][] hist = new int[3][256];
		for (int c : p) {
			if (perChannel) {
				hist[0][(c >> 16) & 0xff]++;
				hist[1][(c >> 8) & 0xff]++;
				hist[2][c & 0xff]++;
			} else {
				int l = lum(c);
				hist[0][l]++;
			}
		}
		int[][] t = new int[3][256];
		for (int ch = 0; ch < 3; ch++) {
			int[] hs = hist[perChannel ? ch : 0];
			int cut = (int) (p.length * clip / 100), lo = 0, hi = 255, n = 0;
			while (lo < 255 && (n += hs[lo]) <= cut)
				lo++;
			n = 0;
			while (hi > 0 && (n += hs[hi]) <= cut)
				hi--;
			for (int i = 0; i < 256; i++)
				t[ch][i] = hi > lo ? clamp((i - lo) * 255 / (hi - lo)) : i;
		}
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			p[i] = (c & 0xff000000) | (t[0][(c >> 16) & 0xff] << 16) | (t[perChannel ? 1 : 0][(c >> 8) & 0xff] << 8)
					| t[perChannel ? 2 : 0][c & 0xff];
		}
	}

	private static void saturate(int[] p, int percent) {
		float f = 1 + percent / 100f;
		for (int i = 0; i < p.length; i++) {
			int c = p[i], l = lum(c);
			p[i] = rgb(c, (int) (l + (((c >> 16) & 0xff) - l) * f), (int) (l + (((c >> 8) & 0xff) - l) * f),
					(int) (l + ((c & 0xff) - l) * f));
		}
	}

	private static void grey(int[] p) {
		for (int i = 0; i < p.length; i++) {
			int l = lum(p[i]);
			p[i] = (p[i] & 0xff000000) | (l << 16) | (l << 8) | l;
		}
	}

	private static void brightnessContrast(int[] p, int brightness, int contrast) {
		int[] t = new int[256];
		float f = 1 + contrast / 100f;
		for (int i = 0; i < 256; i++)
			t[i] = clamp(Math.round((i - 128) * f + 128 + brightness * 255 / 100f));
		applyTable(p, t);
	}

	/**
	 * Finds the page's four corners in the frame, as x,y pairs in the frame's pixels in the order
	 * top-left, top-right, bottom-left, bottom-right. The page is the largest region on the other
	 * side of the Otsu threshold from the frame's border. Without one the whole frame is given.
	 */
	public void DocumentSelection(Bitmap b, int[] coords, int mode) {
		int w = b.getWidth(), h = b.getHeight();
		int[] l = lumOf(pixels(b));
		int t = otsu(l);
		int border = 0, bright = 0;
		for (int x = 0; x < w; x++) {
			bright += (l[x] > t ? 1 : 0) + (l[(h - 1) * w + x] > t ? 1 : 0);
			border += 2;
		}
		for (int y = 0; y < h; y++) {
			bright += (l[y * w] > t ? 1 : 0) + (l[y * w + w - 1] > t ? 1 : 0);
			border += 2;
		}
		boolean pageBright = bright * 2 < border;
		// Largest 4-connected region of page pixels.
		int[] label = new int[w * h];
		int bestLabel = 0, bestSize = 0, next = 0;
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int i = 0; i < w * h; i++) {
			if (label[i] != 0 || (l[i] > t) != pageBright)
				continue;
			label[i] = ++next;
			queue.add(i);
			int size = 0;
			while (!queue.isEmpty()) {
				int k = queue.poll();
				size++;
				int x = k % w, y = k / w;
				int[] nb = { x > 0 ? k - 1 : -1, x < w - 1 ? k + 1 : -1, y > 0 ? k - w : -1, y < h - 1 ? k + w : -1 };
				for (int n : nb)
					if (n >= 0 && label[n] == 0 && (l[n] > t) == pageBright) {
						label[n] = next;
						queue.add(n);
					}
			}
			if (size > bestSize) {
				bestSize = size;
				bestLabel = next;
			}
		}
		if (bestSize < w * h / 20) {
			int[] full = { 0, 0, w, 0, 0, h, w, h };
			System.arraycopy(full, 0, coords, 0, 8);
			return;
		}
		// The extreme points along the diagonals are the corners.
		int tl = -1, tr = -1, bl = -1, br = -1;
		int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE, minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
		for (int i = 0; i < w * h; i++) {
			if (label[i] != bestLabel)
				continue;
			int x = i % w, y = i / w;
			if (x + y < minSum) {
				minSum = x + y;
				tl = i;
			}
			if (x + y > maxSum) {
				maxSum = x + y;
				br = i;
			}
			if (x - y > maxDiff) {
				maxDiff = x - y;
				tr = i;
			}
			if (x - y < minDiff) {
				minDiff = x - y;
				bl = i;
			}
		}
		coords[0] = tl % w;
		coords[1] = tl / w;
		coords[2] = tr % w + 1;
		coords[3] = tr / w;
		coords[4] = bl % w;
		coords[5] = bl / w + 1;
		coords[6] = br % w + 1;
		coords[7] = br / w + 1;
	}

	/** Blends each pixel toward the mean of its 3x3 neighbourhood by level percent. */
	public void Denoise(Bitmap b, int level, int mode) {
		int w = b.getWidth(), h = b.getHeight();
		int[] p = pixels(b), o = new int[p.length];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int r = 0, g = 0, bl = 0, n = 0;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++) {
						int xx = x + dx, yy = y + dy;
						if (xx < 0 || yy < 0 || xx >= w || yy >= h)
							continue;
						int c = p[yy * w + xx];
						r += (c >> 16) & 0xff;
						g += (c >> 8) & 0xff;
						bl += c & 0xff;
						n++;
					}
				int c = p[y * w + x];
				int cr = (c >> 16) & 0xff, cg = (c >> 8) & 0xff, cb = c & 0xff;
				o[y * w + x] = rgb(c, cr + (r / n - cr) * level / 100, cg + (g / n - cg) * level / 100,
						cb + (bl / n - cb) * level / 100);
			}
		store(b, o);
	}

	/** Brightness in percent of the full range, contrast in percent of added slope, both -100..100+. */
	public void BrightnessContrast(Bitmap b, int brightness, int contrast) {
		int[] p = pixels(b);
		brightnessContrast(p, brightness, contrast);
		store(b, p);
	}

	/** Black text on white paper: two tones, from a local threshold sized to the page. */
	public void BlackWhiteDocument(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] p = pixels(b);
		normalize(p, w, h);
		threshold(p, w, h, Math.max(4, Math.max(w, h) / 40), 12, true);
		store(b, p);
	}

	/** Evens the lighting and turns the paper, everything near its brightness, white. */
	public void CleanBackground(Bitmap b, int level) {
		int w = b.getWidth(), h = b.getHeight();
		int[] p = pixels(b);
		normalize(p, w, h);
		int cut = 255 - level * 3 / 10;
		for (int i = 0; i < p.length; i++)
			if (lum(p[i]) >= cut)
				p[i] |= 0x00ffffff;
		store(b, p);
	}

	/** Per channel level stretch (white balance) with clip tenths of a percent cut, then saturation. */
	public void AutoEnhanceColor(Bitmap b, int clip, int saturation, int mode) {
		int[] p = pixels(b);
		stretch(p, clip / 10f, true);
		saturate(p, saturation);
		store(b, p);
	}

	/** Luminance level stretch with clip tenths of a percent cut, then contrast. */
	public void AutoEnhance(Bitmap b, int clip, int contrast, int mode) {
		int[] p = pixels(b);
		stretch(p, clip / 10f, false);
		brightnessContrast(p, 0, contrast);
		store(b, p);
	}

	/** Chalkboard: light writing on a dark board becomes dark writing on white, in grey. */
	public void LightTextsOnBlackBoard(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] p = pixels(b);
		grey(p);
		for (int i = 0; i < p.length; i++)
			p[i] ^= 0x00ffffff;
		normalize(p, w, h);
		stretch(p, 1, false);
		store(b, p);
	}

	/** A dark shot: gamma chosen so the mean brightness reaches mid grey, then a level stretch. */
	public void SpyShot(Bitmap b) {
		int[] p = pixels(b);
		long sum = 0;
		for (int c : p)
			sum += lum(c);
		double mean = Math.max(1, (double) sum / p.length) / 255;
		double gamma = Math.log(0.5) / Math.log(Math.min(0.99, mean));
		int[] t = new int[256];
		for (int i = 0; i < 256; i++)
			t[i] = clamp((int) Math.round(255 * Math.pow(i / 255.0, gamma)));
		applyTable(p, t);
		stretch(p, 0.5f, false);
		store(b, p);
	}

	/** A receipt: grey, even white paper and darker print. */
	public void Receipt(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] p = pixels(b);
		grey(p);
		normalize(p, w, h);
		brightnessContrast(p, 0, 40);
		for (int i = 0; i < p.length; i++)
			if (lum(p[i]) >= 215)
				p[i] |= 0x00ffffff;
		store(b, p);
	}

	/** Even lighting: each pixel divided by the paper brightness around it. */
	public void BrightnessEqualization(Bitmap b, int mode) {
		int[] p = pixels(b);
		normalize(p, b.getWidth(), b.getHeight());
		store(b, p);
	}

	/** White paper: even lighting, then brightness and contrast. */
	public void Whitepaper(Bitmap b, int brightness, int contrast, int mode) {
		int[] p = pixels(b);
		normalize(p, b.getWidth(), b.getHeight());
		brightnessContrast(p, brightness / 5, contrast);
		store(b, p);
	}

	/**
	 * Adaptive threshold: pixels darker than the mean of the (2r+1)^2 neighbourhood less offset
	 * stay (mode 1: black), the rest white.
	 */
	public void ApplyThreshold(Bitmap b, int r, int offset, int mode) {
		int[] p = pixels(b);
		threshold(p, b.getWidth(), b.getHeight(), Math.max(1, r), offset, mode == 1);
		store(b, p);
	}

	public void Invert(Bitmap b) {
		int[] p = pixels(b);
		for (int i = 0; i < p.length; i++)
			p[i] ^= 0x00ffffff;
		store(b, p);
	}

	public void ToGreyscale(Bitmap b, int mode) {
		int[] p = pixels(b);
		grey(p);
		store(b, p);
	}
}
