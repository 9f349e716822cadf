/*
 * Loads a 128-entry RGB palette once, in a static initializer, and serves it through clamped
 * lookups. Sources are tried in order: classpath resources, then a list of relative file paths,
 * then a generated grayscale ramp. The first source with at least 3 bytes wins, and its first 384
 * bytes are read as consecutive R,G,B triplets. Missing entries are padded with black, so the list
 * always ends up with 128 colors.
 */
package com.evdavik.model;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** TED (PLUS/4) 128-color palette from plus4colortable.act (384 bytes) – classpath first. */
public final class Plus4Palette {

	private static final String[] RESOURCE_NAMES = new String[] { "/plus4colortable.act", "/plus4palette.act" };

	private static final int COLORS_COUNT = 128;
	private static final int BYTES_WANTED = COLORS_COUNT * 3;

	private static final List<Color> COLORS = new ArrayList<>(COLORS_COUNT);

	static {
		byte[] data = null;

		// 1) classpath
		for (String res : RESOURCE_NAMES) {
			try (InputStream in = Plus4Palette.class.getResourceAsStream(res)) {
				if (in == null)
					continue;
				byte[] all = in.readAllBytes();
				if (all.length < 3)
					continue;
				// A source shorter than 384 bytes still loads; for example, 10 bytes give 3
				// colors, and the other 125 entries become black.
				data = sliceFirst(all, BYTES_WANTED);
				System.err.println("[INFO] Loaded ACT from resource: " + res + " (" + data.length + " bytes)");
				break;
			} catch (Exception ignore) {
			}
		}

		// 2) filesystem
		if (data == null) {
			String[] tries = new String[] { "plus4colortable.act", "src/main/resources/plus4colortable.act",
					"out/plus4colortable.act", "out/resources/plus4colortable.act", "plus4palette.act",
					"src/main/resources/plus4palette.act", "io/plus4palette.act", "out/resources/plus4palette.act" };
			for (String p : tries) {
				File f = new File(p);
				if (!f.isFile())
					continue;
				try (InputStream in = new FileInputStream(f)) {
					byte[] all = in.readAllBytes();
					if (all.length < 3)
						continue;
					data = sliceFirst(all, BYTES_WANTED);
					System.err.println("[INFO] Loaded ACT from file: " + f.getPath() + " (" + data.length + " bytes)");
					break;
				} catch (Exception ignore) {
				}
			}
		}

		// 3) fallback grayscale
		if (data == null) {
			System.err.println("[WARN] ACT palette not found \u2013 using 128-step grayscale fallback");
			for (int i = 0; i < COLORS_COUNT; i++) {
				// Spreads 0..255 evenly over 128 steps; for example, i=64 gives round(255*64/127)
				// = round(128.5) = 129.
				int v = (int) Math.round(255.0 * i / (COLORS_COUNT - 1));
				COLORS.add(new Color(v, v, v));
			}
		} else {
			// Trailing bytes that do not make a full triplet are ignored by the integer division.
			int triplets = data.length / 3;
			int count = Math.min(COLORS_COUNT, triplets);
			for (int i = 0; i < count; i++) {
				int r = data[i * 3] & 0xFF;
				int g = data[i * 3 + 1] & 0xFF;
				int b = data[i * 3 + 2] & 0xFF;
				COLORS.add(new Color(r, g, b));
			}
			while (COLORS.size() < COLORS_COUNT)
				COLORS.add(new Color(0, 0, 0));
		}
	}

	private Plus4Palette() {
	}

	/**
	 * Copies the first min(maxLen, src.length) bytes, so the triplet loop never reads past the
	 * wanted size or the source.
	 */
	private static byte[] sliceFirst(byte[] src, int maxLen) {
		int n = Math.min(maxLen, src.length);
		byte[] out = new byte[n];
		System.arraycopy(src, 0, out, 0, n);
		return out;
	}

	/** Always 128. */
	public static int size() {
		return COLORS.size();
	}

	/**
	 * Out-of-range indexes are clamped rather than rejected: a negative index gives entry 0, and
	 * 200 gives entry 127.
	 */
	public static Color getColor(int index) {
		if (index < 0)
			index = 0;
		if (index >= COLORS.size())
			index = COLORS.size() - 1;
		return COLORS.get(index);
	}
}
