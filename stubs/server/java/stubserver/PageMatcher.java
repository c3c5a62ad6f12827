/*
 * Stand-in for the app's backend servers: the image matcher behind match/. A small image
 * comparison: each picture becomes a 16x16 grey grid with its mean and contrast taken out; an
 * upload matches the stored page whose grid correlates best with it, in any of four rotations
 * (the app rotates the camera frame in portrait mode), when that correlation is high enough.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class PageMatcher {
	private static final int N = 16;
	private static final double MIN_CORRELATION = 0.8;

	private final List<double[]> pages = new ArrayList<double[]>();
	private final List<String> answers = new ArrayList<String>();

	synchronized void clear() {
		pages.clear();
		answers.clear();
	}

	/** Stores a page image (PPM, JPEG or PNG) with the answer a match on it gives. */
	synchronized void add(byte[] image, String answer) {
		double[] grid = grid(image);
		if (grid != null) {
			pages.add(grid);
			answers.add(answer);
		}
	}

	/** The answer of the page the image shows, or null. */
	synchronized String match(byte[] image) {
		double[] grid = grid(image);
		double best = MIN_CORRELATION;
		String answer = null;
		for (int i = 0; grid != null && i < pages.size(); i++) {
			double[] page = pages.get(i);
			for (int turn = 0; turn < 4; turn++) {
				double c = 0;
				for (int k = 0; k < N * N; k++) {
					c += grid[k] * page[k];
				}
				c /= N * N;
				if (c >= best) {
					best = c;
					answer = answers.get(i);
				}
				page = rotate(page);
			}
		}
		return answer;
	}

	private static double[] rotate(double[] g) {
		double[] r = new double[N * N];
		for (int y = 0; y < N; y++) {
			for (int x = 0; x < N; x++) {
				r[x * N + (N - 1 - y)] = g[y * N + x];
			}
		}
		return r;
	}

	/** The normalized grey grid of an image, or null when it cannot be read or is flat. */
	static double[] grid(byte[] data) {
		int[][] grey = decode(data);
		if (grey == null || grey.length == 0 || grey[0].length == 0) {
			return null;
		}
		int h = grey.length, w = grey[0].length;
		double[] sum = new double[N * N];
		int[] count = new int[N * N];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int k = (y * N / h) * N + x * N / w;
				sum[k] += grey[y][x];
				count[k]++;
			}
		}
		double mean = 0;
		for (int k = 0; k < N * N; k++) {
			sum[k] = count[k] == 0 ? 0 : sum[k] / count[k];
			mean += sum[k] / (N * N);
		}
		double var = 0;
		for (int k = 0; k < N * N; k++) {
			sum[k] -= mean;
			var += sum[k] * sum[k] / (N * N);
		}
		if (var < 4) {
			return null;
		}
		double sd = Math.sqrt(var);
		for (int k = 0; k < N * N; k++) {
			sum[k] /= sd;
		}
		return sum;
	}

	/** Grey levels [row][column] of a binary PPM (P6) or of an image ImageIO reads. */
	private static int[][] decode(byte[] data) {
		try {
			if (data.length > 2 && data[0] == 'P' && data[1] == '6') {
				return decodePpm(data);
			}
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) {
				return null;
			}
			int[][] g = new int[img.getHeight()][img.getWidth()];
			for (int y = 0; y < g.length; y++) {
				for (int x = 0; x < g[y].length; x++) {
					int rgb = img.getRGB(x, y);
					g[y][x] = grey((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
				}
			}
			return g;
		} catch (Exception e) {
			return null;
		}
	}

	private static int[][] decodePpm(byte[] data) {
		int[] header = new int[3];
		int pos = 2;
		for (int i = 0; i < 3; i++) {
			while (pos < data.length && (Character.isWhitespace(data[pos]) || data[pos] == '#')) {
				if (data[pos] == '#') {
					while (pos < data.length && data[pos] != '\n') {
						pos++;
					}
				}
				pos++;
			}
			int start = pos;
			while (pos < data.length && Character.isDigit(data[pos])) {
				pos++;
			}
			header[i] = Integer.parseInt(new String(data, start, pos - start, StandardCharsets.US_ASCII));
		}
		pos++;
		int w = header[0], h = header[1];
		if (header[2] > 255 || pos + w * h * 3 > data.length) {
			return null;
		}
		int[][] g = new int[h][w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++, pos += 3) {
				g[y][x] = grey(data[pos] & 255, data[pos + 1] & 255, data[pos + 2] & 255);
			}
		}
		return g;
	}

	private static int grey(int r, int g, int b) {
		return (r * 299 + g * 587 + b * 114) / 1000;
	}
}
